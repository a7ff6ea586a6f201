/*
 * Holds one signed purchase (data and signature), plus a static Store that keeps a list of them as
 * a JSON array string under one SharedPreferences key. Every Store change reads the whole list,
 * edits it in memory and writes it all back. The public methods are synchronized on the Store
 * class, so within the process these read-modify-write cycles do not interleave. Two entries match
 * only when both strings are equal; add uses this to skip duplicates, and remove uses it to find
 * the entry.
 */
package com.pririzo.purchase;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import jp.co.evbelio.util.LogUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 完了通知前の購入トランザクション（署名データと署名）
 */
public class PurchaseTransaction
{
    /** 署名データ */
    public final String signedData;
    /** 署名 */
    public final String signature;

    /**
     * Package-private: outside code gets instances only from Store.getAll.
     */
    PurchaseTransaction(String signedData, String signature)
    {
        this.signedData = signedData;
        this.signature = signature;
    }

    /**
     * purchase/completeが応答するまで購入トランザクションを端末に保存するストア（SharedPreferences）
     */
    public static class Store
    {
        /**
         * Renaming the file or any key makes entries written under the old names unreadable.
         */
        private static final String PREFERENCES_NAME = "purchase_transactions";
        private static final String KEY_TRANSACTIONS = "transactions";
        private static final String KEY_SIGNED_DATA = "signedData";
        private static final String KEY_SIGNATURE = "signature";

        private Store()
        {
        }

        /**
         * トランザクションを保存する（同じものが保存済みなら何もしない）
         * @param context コンテキスト
         * @param signedData 署名データ
         * @param signature 署名
         */
        public static synchronized void add(Context context, String signedData, String signature)
        {
            List<PurchaseTransaction> transactions = getAll(context);
            // Adding the same pair twice leaves a single stored entry.
            if (indexOf(transactions, signedData, signature) >= 0)
            {
                return;
            }
            transactions.add(new PurchaseTransaction(signedData, signature));
            save(context, transactions);
        }

        /**
         * @param context コンテキスト
         * @return true:保存されているトランザクションがある
         */
        public static synchronized boolean hasEntry(Context context)
        {
            // Parses the full array just to test emptiness. If parsing fails before the first
            // entry, this returns false.
            return !getAll(context).isEmpty();
        }

        /**
         * @param context コンテキスト
         * @return 保存されているすべてのトランザクション（コピー）
         */
        public static synchronized List<PurchaseTransaction> getAll(Context context)
        {
            List<PurchaseTransaction> transactions = new ArrayList<PurchaseTransaction>();
            String saved = preferences(context).getString(KEY_TRANSACTIONS, null);
            if (saved == null)
            {
                return transactions;
            }
            // A parse error stops the loop and returns the entries read so far. For example, if
            // the third of five items lacks a signature, only the first two are returned.
            try
            {
                JSONArray array = new JSONArray(saved);
                for (int i = 0; i < array.length(); i++)
                {
                    JSONObject item = array.getJSONObject(i);
                    transactions.add(new PurchaseTransaction(item.getString(KEY_SIGNED_DATA), item.getString(KEY_SIGNATURE)));
                }
            }
            catch (JSONException e)
            {
                LogUtil.e(e);
            }
            return transactions;
        }

        /**
         * トランザクションを削除する
         * @param context コンテキスト
         * @param signedData 署名データ
         * @param signature 署名
         */
        public static synchronized void remove(Context context, String signedData, String signature)
        {
            List<PurchaseTransaction> transactions = getAll(context);
            // Removes the first match only. add never stores a duplicate pair, so a list built
            // through add holds at most one match.
            int index = indexOf(transactions, signedData, signature);
            if (index < 0)
            {
                return;
            }
            transactions.remove(index);
            save(context, transactions);
        }

        private static int indexOf(List<PurchaseTransaction> transactions, String signedData, String signature)
        {
            for (int i = 0; i < transactions.size(); i++)
            {
                PurchaseTransaction transaction = transactions.get(i);
                // Both fields must match, so the same data with a different signature counts as a
                // different entry.
                if (transaction.signedData.equals(signedData) && transaction.signature.equals(signature))
                {
                    return i;
                }
            }
            return -1;
        }

        private static void save(Context context, List<PurchaseTransaction> transactions)
        {
            // The whole list replaces what was stored. An empty list is saved as "[]" rather than
            // removing the key.
            JSONArray array = new JSONArray();
            try
            {
                for (PurchaseTransaction transaction : transactions)
                {
                    JSONObject item = new JSONObject();
                    item.put(KEY_SIGNED_DATA, transaction.signedData);
                    item.put(KEY_SIGNATURE, transaction.signature);
                    array.put(item);
                }
            }
            catch (JSONException e)
            {
                LogUtil.e(e);
                // On a JSON error nothing is written, and the previously stored list stays as it
                // was.
                return;
            }
            // 購入データなので同期的に書き込む
            preferences(context).edit().putString(KEY_TRANSACTIONS, array.toString()).commit();
        }

        private static SharedPreferences preferences(Context context)
        {
            // MODE_PRIVATE makes the preferences file accessible only to this app.
            return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        }
    }
}
