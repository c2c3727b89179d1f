/*
 * Request payload for one favorite change, which CloudNetController.updateUserFavInfos turns into
 * JSON with Gson: a map from a resource id to an entry that marks it as added or deleted.
 */
package com.calvotro.jewel.models;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class FavUpdateModel implements Serializable
{
    private Map<String, CSFavoritesEntity> favorites;

    public FavUpdateModel() {
    }

    public Map<String, CSFavoritesEntity> getFavorites() {
        return favorites;
    }

    public FavUpdateModel setFavorites(final Map<String, CSFavoritesEntity> favorites) {
        this.favorites = favorites;
        return this;
    }

    /**
     * Builds a map with one entry keyed by style. In either case one of fav and _delete is "1" and
     * the other is null. Gson leaves out null fields by default, so the entry carries only one
     * key: true gives {"favorites":{style:{"fav":"1"}}}, and false gives _delete instead.
     */
    public FavUpdateModel(final String style, boolean isFav)
    {
        this.favorites = new HashMap<>();
        this.favorites.put(style, new CSFavoritesEntity(isFav));
    }

    public static class CSFavoritesEntity implements Serializable {
        private String fav;
        private String _delete;

        public CSFavoritesEntity(boolean isFav) {
            if (isFav)
            {
                this.fav = "1";
                this._delete = null;
            }else {
                this.fav = null;
                this._delete = "1";
            }
        }

        public String getFav() {
            return fav;
        }

        public String get_delete() {
            return _delete;
        }

        public CSFavoritesEntity setFav(final String fav) {
            this.fav = fav;
            return this;
        }

        public CSFavoritesEntity set_delete(final String _delete) {
            this._delete = _delete;
            return this;
        }
    }
}
