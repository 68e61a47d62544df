package com.bradalor.nethdstratus.channelmanager;

import com.bradalor.nethdstratus.global.GlobalAppManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the favourites from the database and adds them, keeping GlobalAppManager's favourite list
 * and the database in step.
 */
public class FavoriteManager
{
    public void loadFavoriteList()
    {
        ArrayList<FavoriteInfo> list = new ArrayList<FavoriteInfo>();
        // A fresh list is filled and set, replacing the shared list object.
        GlobalAppManager.getInstance().getDbEngine().getFavoriteList(list);
        GlobalAppManager.getInstance().setFavoriteList(list);
    }

    public boolean isFavoriteNameExist(String name)
    {
        for (FavoriteInfo favorite : GlobalAppManager.getInstance().getFavoriteList())
        {
            if (favorite.getName().equals(name))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Stores a new favourite holding copies of the given items; null if the database refuses it.
     */
    public FavoriteInfo addFavorite(String name, List<SelectedItemInfo> items)
    {
        FavoriteInfo favorite = new FavoriteInfo(name);
        for (SelectedItemInfo item : items)
        {
            // Copies, so later changes to the pick do not alter the stored favourite.
            SelectedItemInfo copy = new SelectedItemInfo();
            item.cloneValue(copy);
            favorite.getFavoriteItemVector().add(copy);
        }
        // On -1 nothing is added in memory, so the shared list matches what the database holds.
        if (-1 == GlobalAppManager.getInstance().getDbEngine().addFavorite(favorite))
        {
            return null;
        }
        GlobalAppManager.getInstance().getFavoriteList().add(favorite);
        return favorite;
    }
}
