package com.calvotro.jewel.models;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * The stored JSON of one page of one list, kept in the default Realm. There is one record per
 * alias and page; saving the same page again replaces it.
 */
public class RealmListData extends RealmObject
{
    @PrimaryKey
    private String key;
    private String alias;
    private int page;
    private String jsonString;

    public RealmListData()
    {
    }

    public RealmListData(String alias, int page, String jsonString)
    {
        this.key = alias + "/" + page;
        this.alias = alias;
        this.page = page;
        this.jsonString = jsonString;
    }

    /**
     * Writes the page in its own transaction on the default Realm, replacing an earlier copy.
     */
    public static void save(final RealmListData data)
    {
        Realm realm = Realm.getDefaultInstance();
        try
        {
            realm.executeTransaction(new Realm.Transaction()
            {
                @Override
                public void execute(Realm realm)
                {
                    realm.copyToRealmOrUpdate(data);
                }
            });
        }
        finally
        {
            realm.close();
        }
    }

    /**
     * The stored page, or null when it was never saved. The caller owns the Realm.
     */
    public static RealmListData getModelByAlias(Realm realm, String alias, int page)
    {
        return realm.where(RealmListData.class).equalTo("alias", alias).equalTo("page", page).findFirst();
    }

    /**
     * Removes every stored page of alias.
     */
    public static void deleteByAlias(final String alias)
    {
        Realm realm = Realm.getDefaultInstance();
        try
        {
            realm.executeTransaction(new Realm.Transaction()
            {
                @Override
                public void execute(Realm realm)
                {
                    realm.where(RealmListData.class).equalTo("alias", alias).findAll().deleteAllFromRealm();
                }
            });
        }
        finally
        {
            realm.close();
        }
    }

    public String getJsonString()
    {
        return jsonString;
    }
}
