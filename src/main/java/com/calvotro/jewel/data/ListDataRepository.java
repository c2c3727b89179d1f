package com.calvotro.jewel.data;

import android.content.Context;

import com.calvotro.jewel.models.ListDataModel;
import com.calvotro.jewel.net.CloudNetController;
import com.calvotro.jewel.net.NetController;
import com.calvotro.jewel.presenter.CloudPresenter;
import com.calvotro.jewel.presenter.Presenter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Source of every list the screens show. A page comes either from the stored copy (Realm, through
 * Presenter) or from the network: the data host for the content lists, the favourites host for the
 * user's favourites (LOCAL_ALIAS_USER_FAV_*). The pages handed out are also kept in memory, so the
 * reader can page through exactly the list a screen shows (getDataByCache).
 */
public class ListDataRepository
{
    public interface LoadDatasCallback
    {
        void onDatasLoaded(List<ListDataModel> list, boolean isNetData);

        void onDataNotAvailable();
    }

    /**
     * Wraps a screen's callback for one alias and page. It keeps the delivered page in memory and
     * hands the screen its own copy of the list, which the screen is free to change.
     */
    public static class PageCallback implements LoadDatasCallback
    {
        private final ListDataRepository repository;
        private final String alias;
        private final int page;
        private final LoadDatasCallback callback;

        PageCallback(ListDataRepository repository, String alias, int page, LoadDatasCallback callback)
        {
            this.repository = repository;
            this.alias = alias;
            this.page = page;
            this.callback = callback;
        }

        public String getAlias()
        {
            return alias;
        }

        @Override
        public void onDatasLoaded(List<ListDataModel> list, boolean isNetData)
        {
            if (list == null)
            {
                onDataNotAvailable();
                return;
            }
            repository.keepPage(alias, page, list);
            if (callback != null)
            {
                callback.onDatasLoaded(new ArrayList<>(list), isNetData);
            }
        }

        @Override
        public void onDataNotAvailable()
        {
            if (callback != null)
            {
                callback.onDataNotAvailable();
            }
        }
    }

    private static ListDataRepository INSTANCE;

    private final Context mContext;
    // alias -> the pages handed out since the last page 1, in page order
    private final Map<String, List<List<ListDataModel>>> mCachedPages = new HashMap<>();

    public static synchronized ListDataRepository getInstance(Context context)
    {
        if (INSTANCE == null)
        {
            INSTANCE = new ListDataRepository(context.getApplicationContext());
        }
        return INSTANCE;
    }

    private ListDataRepository(Context context)
    {
        mContext = context;
    }

    /**
     * fromNet false answers at once from the stored copy (onDataNotAvailable when there is none).
     * fromNet true asks the server and answers on the main thread once the page has been stored.
     */
    public void getDataByPage(String alias, int page, boolean fromNet, LoadDatasCallback callback)
    {
        PageCallback pageCallback = new PageCallback(this, alias, page, callback);
        if (!fromNet)
        {
            List<ListDataModel> list = Presenter.getLocalDatas(alias, page);
            if (list != null)
            {
                pageCallback.onDatasLoaded(list, false);
            }
            else
            {
                pageCallback.onDataNotAvailable();
            }
            return;
        }
        switch (alias)
        {
            case "LOCAL_ALIAS_USER_FAV_ARTICLE":
            case "LOCAL_ALIAS_USER_FAV_WIKI":
                // Only a signed-in user has favourites to fetch.
                if (CloudPresenter.isUserSigned(mContext))
                {
                    CloudNetController.getInstance(mContext).listUserFavInfos(alias, page, pageCallback);
                }
                else
                {
                    pageCallback.onDataNotAvailable();
                }
                break;
            default:
                NetController.getInstance(mContext).requestDataList(alias, page, null, false, pageCallback);
                break;
        }
    }

    /**
     * Answers at once with the list of alias as its screen shows it: the pages handed out, joined the
     * way BaseDataListFragment joins them (the last item of a page, the "load more" entry, gives way
     * to the next page). Without pages in memory, stored page 1 is used.
     */
    public void getDataByCache(String alias, LoadDatasCallback callback)
    {
        List<ListDataModel> result = null;
        synchronized (mCachedPages)
        {
            List<List<ListDataModel>> pages = mCachedPages.get(alias);
            if (pages != null && pages.size() > 0)
            {
                result = new ArrayList<>();
                for (int i = 0; i < pages.size(); i++)
                {
                    if (i > 0 && result.size() > 0)
                    {
                        result.remove(result.size() - 1);
                    }
                    result.addAll(pages.get(i));
                }
            }
        }
        if (result == null)
        {
            result = Presenter.getLocalDatas(alias, 1);
        }
        if (result != null)
        {
            callback.onDatasLoaded(result, false);
        }
        else
        {
            callback.onDataNotAvailable();
        }
    }

    /**
     * Forgets the pages kept in memory. The stored copies stay.
     */
    public void clearAllCache()
    {
        synchronized (mCachedPages)
        {
            mCachedPages.clear();
        }
    }

    // Page 1 starts the list again; page n replaces page n and drops the pages after it.
    private void keepPage(String alias, int page, List<ListDataModel> list)
    {
        synchronized (mCachedPages)
        {
            List<List<ListDataModel>> pages = mCachedPages.get(alias);
            if (pages == null || page <= 1)
            {
                pages = new ArrayList<>();
                mCachedPages.put(alias, pages);
            }
            while (pages.size() >= page && pages.size() > 0)
            {
                pages.remove(pages.size() - 1);
            }
            pages.add(new ArrayList<>(list));
        }
    }
}
