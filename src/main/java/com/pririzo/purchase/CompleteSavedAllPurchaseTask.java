/*
 * Runs completeSavedAllPurchase on a background thread with a new DarknessBilling built from the
 * stored context; no main-thread callback is defined here.
 */
package com.pririzo.purchase;

import android.content.Context;
import android.os.AsyncTask;

/**
 * 端末に保存されている購入データをバックグラウンドですべてcompleteするタスク
 * 結果は DarknessBilling#completeSavedAllPurchase() の戻り値（true:すべて成功）
 */
public class CompleteSavedAllPurchaseTask extends AsyncTask<Void, Void, Boolean>
{
    private final Context mContext;

    /**
     * コンストラクタ
     * @param context コンテキスト
     */
    public CompleteSavedAllPurchaseTask(Context context)
    {
        mContext = context;
    }

    @Override
    protected Boolean doInBackground(Void... params)
    {
        return new DarknessBilling(mContext).completeSavedAllPurchase();
    }
}
