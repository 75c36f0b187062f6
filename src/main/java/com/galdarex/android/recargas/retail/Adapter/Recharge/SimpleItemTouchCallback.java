/*
 * Lets rows of the recharge list be swiped away to delete them, and shows any database error as a
 * toast.
 */
package com.galdarex.android.recargas.retail.Adapter.Recharge;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.galdarex.android.recargas.retail.Activity.RechargeActivity;
import com.galdarex.android.recargas.retail.Util.ErrorUtil;
import com.galdarex.android.recargas.retail.Util.NotifyUtil;

import java.sql.SQLException;

/**
 * A queued recharge swiped away is removed from the list and the database.
 */
public class SimpleItemTouchCallback extends ItemTouchHelper.SimpleCallback {

    private RechargeActivity activity;
    private RecyclerView recyclerView;

    public SimpleItemTouchCallback(RechargeActivity activity, RecyclerView recyclerView, int dragDirs, int swipeDirs) {
        super(dragDirs, swipeDirs);
        this.activity = activity;
        this.recyclerView = recyclerView;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Returning false means a drag never reorders rows; only swipes act.
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // The adapter removes the row from both the list and the table; the activity is kept only
        // as the context for the error toast.
        try {
            ((RechargeAdapter) recyclerView.getAdapter()).removeItem(viewHolder.getAdapterPosition());
        } catch (SQLException e) {
            NotifyUtil.showToast(activity, ErrorUtil.getMessage(e));
        }
    }
}
