/*
 * Talks to the purchase server through a lazily created DarknessApiClient, taking each endpoint
 * URL from ResourceManager by key. The request step posts the product id, locale and atmid, and
 * hands back the server's sequence_id, with an empty string for failure. The complete step first
 * stores the signed data and signature on the device, then posts them, and removes the stored copy
 * once any response arrives; completeSavedAllPurchase retries whatever is still stored. Before
 * completing, if resources are missing or the ping fails, it redoes the handshake (init, RSA key,
 * auth, resources) and reinitializes ResourceManager. The succeed and consume-failed notices post
 * their data and only log errors.
 */
package com.pririzo.purchase;

import android.content.Context;
import android.text.TextUtils;

import com.pririzo.PreferenceManager;
import com.pririzo.api.DarknessApiClient;
import com.pririzo.api.DarknessApiException;
import com.pririzo.resource.ResourceManager;
import com.pririzo.util.crypto.DarknessCryptoException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import jp.co.evbelio.util.LogUtil;

import org.apache.http.HttpResponse;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 課金準備クラス
 */
public class DarknessBilling
{
    /**
     * Created by whichever posting method runs first, so the constructor does no network setup,
     * and every later call on this instance reuses the same client.
     */
    private DarknessApiClient mDarknessClient = null;
    private Context mContext = null;
    /**
     * Sent as the atmid form field by the two-argument request overloads.
     */
    private final String ATEAMID_DEFAULT_ID = "-1";

    /**
     * コンストラクタ
     * @param context
     */
    public DarknessBilling(Context context)
    {
        mContext = context;
    }

    /**
     * purchase/request APIを叩く
     * @param productId 決済サービス上の商品ID
     * @return true:成功 false:失敗
     */
    public boolean requestPurchase(String productId,String ateamid)
    {
        // The default locale is read at call time, in the form Locale.toString gives, such as
        // "ja_JP".
        return notifyRequestPurchase(
                productId,
                ATEAMID_DEFAULT_ID,
                Locale.getDefault().toString()
        );
    }
    
    /**
     * purchase/request APIを叩いてreceiptを得る
     * @param productId 決済サービス上の商品ID
     * @return receipt:成功 空:失敗
     */
    public String requestPurchaseWithReceipt(String productId,String ateamid)
    {
        // Takes the same defaults as requestPurchase(String, String), but returns the sequence id
        // itself instead of a boolean.
        return notifyRequestPurchaseWithReceipt(
                productId,
                ATEAMID_DEFAULT_ID,
                Locale.getDefault().toString()
        );
    }

    /**
     * purchase/request APIを叩く
     * @param productId 決済サービス上の商品ID
     * @param lc ロケールコード
     * @return true:成功 false:失敗
     */
    public boolean requestPurchase(String productId,String ateamid,String lc)
    {
        return notifyRequestPurchase(
                productId,
                ateamid,
                lc
        );
    }

    /**
     * APIを叩いて必要なデータを取ってくる
     * @param productId 決済サービス上の商品ID
     * @param ateamid
     * @param locale ロケールコード
     * @return 成功 true 失敗 false
     */
    private boolean notifyRequestPurchase(String productId, String ateamid, String locale)
    {
        // Success only means a non-empty sequence id, so an empty sequence_id in the server's
        // reply also counts as failure.
        return !TextUtils.isEmpty(notifyRequestPurchaseWithReceipt(productId,ateamid,locale));
    }

    /**
     * APIを叩いて必要なデータを取ってくる レシートで伝える
     * @param productId 決済サービス上の商品ID
     * @param ateamid
     * @param locale ロケールコード
     * @return 成功 receipt 失敗 空
     */
    private String notifyRequestPurchaseWithReceipt(String productId, String ateamid, String locale){
        // The URL is looked up on each call, so resources reinitialized by notifyPurchaseComplete
        // take effect here as well.
        String url = ResourceManager.getInstance().getUrl("purchase.request");

        if (mDarknessClient == null) {
            mDarknessClient = new DarknessApiClient(mContext);
        }

        // Sends four form fields: lc, pdid, atmid, and api fixed to "json".
        ArrayList<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
        parameters.add(new BasicNameValuePair("lc", locale));
        parameters.add(new BasicNameValuePair("pdid", productId));
        parameters.add(new BasicNameValuePair("atmid", ateamid));
        parameters.add(new BasicNameValuePair("api", "json"));
        String sequenceId = null;
        try
        {
            HttpResponse response = mDarknessClient.post(url, parameters);
            // A null response is handled like a failed request and returns the empty string.
            if (response == null) return "";
            String result = EntityUtils.toString(response.getEntity(), "UTF-8");
            LogUtil.d("result = " + result);

            JSONObject json = new JSONObject(result);
            // If the sequence_id key is missing, getString throws JSONException, which the catch
            // below turns into "".
            sequenceId = json.getString("sequence_id");
            LogUtil.d("sequenceId = " + sequenceId);
        }
        catch (DarknessApiException e)
        {
            LogUtil.e(e);
            return "";
        }
        catch (JSONException e)
        {
            LogUtil.e(e);
            return "";
        }
        catch (IOException e)
        {
            LogUtil.e(e);
            return "";
        }


        // The empty string is the only failure value, on every path.
        return (sequenceId != null) ? sequenceId : "";
    }

    /**
     * 投入サービス・ログ送信を行う
     * @param signedData 署名データ
     */
    public void notifyPurchaseSucceed(String signedData)
    {
        if (mDarknessClient == null) {
            mDarknessClient = new DarknessApiClient(mContext);
        }
        String url = ResourceManager.getInstance().getUrl("purchase.log");
        ArrayList<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
        parameters.add(new BasicNameValuePair("inapp_signed_data", signedData));
        try
        {
            // The response is neither read nor checked; only DarknessApiException is caught, and
            // it is logged as a warning, so the caller never sees a failure.
            mDarknessClient.post(url, parameters);
        }
        catch (DarknessApiException e)
        {
            LogUtil.w("notifyPurchaseSucceed() was failed.", e);
        }
    }

    /**
     * consume失敗を通知する
     * @param code エラーコード
     * @param orderId オーダーID
     */
    public void notifyConsumeFailed(int code, String orderId)
    {
        if (mDarknessClient == null) {
            mDarknessClient = new DarknessApiClient(mContext);
        }
        String url = ResourceManager.getInstance().getUrl("purchase.process");
        ArrayList<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
        // The status is fixed at "-6" for consume failures; the code is sent as a decimal string,
        // for example 7 becomes "7".
        parameters.add(new BasicNameValuePair("status", "-6"));
        parameters.add(new BasicNameValuePair("code", Integer.toString(code)));
        parameters.add(new BasicNameValuePair("orderId", orderId));
        try
        {
            mDarknessClient.post(url, parameters);
        }
        catch (DarknessApiException e)
        {
            LogUtil.w("notifyConsumeFailed() was failed.", e);
        }
    }

    /**
     * purchase/complete APIを叩く
     * APIの結果が期待通りでない場合を想定し、リトライできるように端末保存したトランザクションデータを更新する
     * @param signedData 署名データ
     * @param signature 署名
     * @return true:成功 false:失敗
     */
    public boolean completePurchase(String signedData, String signature)
    {
        // API接続ができなかったなどの理由により、APIの結果が期待通りでなかった場合リトライできるよう端末にデータを保持しておく
        PurchaseTransaction.Store.add(mContext, signedData, signature);

        // Returns the API outcome. The stored copy stays until notifyPurchaseComplete gets a
        // non-null response for it.
        return notifyPurchaseComplete(signedData, signature);
    }

    /**
     * 端末に購入データが保存されているかを返します
     * @param context コンテキスト
     * @return true:保存されている false:保存されていない
     */
    public static boolean hasSavedPurchase(Context context)
    {
        // Static, so the store can be checked before any DarknessBilling instance exists.
        return PurchaseTransaction.Store.hasEntry(context);
    }

    /**
     * 端末に保存されている すべての購入データをcompleteする
     * @return true:すべて成功 false:1つでも失敗
     */
    public boolean completeSavedAllPurchase()
    {
        boolean ret = true;
        // Each stored entry gets one attempt; entries that receive a server response are removed
        // inside notifyPurchaseComplete.
        for (PurchaseTransaction purchaseTransaction : PurchaseTransaction.Store.getAll(mContext))
        {
            if (!notifyPurchaseComplete(purchaseTransaction.signedData, purchaseTransaction.signature))
            {
                // 失敗したものがあっても処理は止めない（できるだけリトライできるように）
                ret = false;
            }
        }
        // Also true when nothing is stored, because the loop never runs.
        return ret;
    }

    /**
     * APIを叩いて必要なデータを設定(処理を行う)
     * サービスが落ちていそうな場合、サーバからリソースを取得しなおす
     * @param signedData 署名データ
     * @param signature 署名
     * @return true:成功 false:失敗
     */
    private boolean notifyPurchaseComplete(String signedData, String signature)
    {
        LogUtil.d();

        if (mDarknessClient == null)
        {
            mDarknessClient = new DarknessApiClient(mContext);
        }

        // Returns false when ResourceManager has no instance, when the ping returns null, or when
        // the ping throws.
        boolean isRequestable = canRequest(mDarknessClient);
        if (!isRequestable)
        {
            // サービスが落ちていそうな場合（canRequest()が失敗）もリソースを取得し直すようにする
            JSONObject resourcesJson = getNewResources(mDarknessClient);
            // Null means maintenance or a failed handshake step; the stored transaction stays for
            // a later retry.
            if (resourcesJson == null)
            {
                return false;
            }
            // Reinitializes the resources so that the purchase.complete URL below comes from the
            // fresh data.
            ResourceManager.init(mContext, resourcesJson);
        }

        String url = ResourceManager.getInstance().getUrl("purchase.complete");
        ArrayList<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
        parameters.add(new BasicNameValuePair("inapp_signed_data", signedData));
        parameters.add(new BasicNameValuePair("inapp_signature", signature));

        LogUtil.d("inapp_signed_data = "+ signedData);
        LogUtil.d("inapp_signature = " + signature);

        try
        {
            HttpResponse response = mDarknessClient.post(url, parameters);
            // A null response leaves the stored entry in place so it can be retried.
            if (response == null) return false;

            // response取得できたら端末保存してある（API実行後のリトライ用）トランザクションデータを削除する
            PurchaseTransaction.Store.remove(mContext, signedData, signature);

            // From here on, a false result no longer keeps the entry for retry, because it has
            // already been removed.
            String result = EntityUtils.toString(response.getEntity(), "UTF-8");
            LogUtil.d("result = " + result);
            // The body must be a JSON array with one object per transaction. An empty array skips
            // the loop and returns true.
            JSONArray jsonArray = new JSONArray(result);
            
            int length = jsonArray.length();
            for (int i = 0; i < length; i++)
            {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                // If any of the four keys is missing, getString throws JSONException and the
                // method returns false.
                String sequenceId = jsonObject.getString("sequence_id");
                String productId = jsonObject.getString("product_id");
                String transactionId = jsonObject.getString("transaction_id");
                String purchaseId = jsonObject.getString("purchase_at");
    
                LogUtil.d("sequenceId = " + sequenceId);
                LogUtil.d("productId = " + productId);
                LogUtil.d("transactionId = " + transactionId);
                LogUtil.d("purchaseId = " + purchaseId);

                if (sequenceId == null)
                    return false;
                if (productId == null)
                    return false;
                if (transactionId == null)
                    return false;
                if (purchaseId == null)
                    return false;
            }
        }

        catch (DarknessApiException e)
        {
            LogUtil.e(e);
            return false;
        }
        catch (IOException e)
        {
            LogUtil.e(e);
            return false;
        }
        catch (JSONException e)
        {
            LogUtil.e(e);
            return false;
        }
        return true;
    }

    /**
     * サービスから通信可能かどうかを返す
     * @param client 接続に使うクライアント
     * @return true:可 false:不可
     */
    private boolean canRequest(DarknessApiClient client)
    {
        // Both checks must pass: a ResourceManager instance must exist, and the ping must return
        // non-null without throwing.
        boolean result = true;
        if (!ResourceManager.hasInstance())
        {
            result = false;
        }

        if (result)
        {
            try
            {
                if (client.getPingInfo() == null)
                {
                    result = false;
                }
            }
            catch (DarknessApiException e)
            {
                result = false;
            }
        }

        return result;
    }

    /**
     * サーバからリソース情報をいい感じに取得して返す
     * @param client 接続に使うクライアント
     * @return リソース情報
     */
    private JSONObject getNewResources(DarknessApiClient client)
    {
        JSONObject resourcesJson = null;
        try
        {
            // The handshake runs in a fixed order, and each step's URL comes from the reply before
            // it: initial_url, then url, then resources.
            JSONObject initInfo = client.getInitInfo();
            if (initInfo.getBoolean("is_maintenance") == true)
            {
                // メンテ中は何もさせない
                return null;
            }
            JSONObject rsaJson = client.postRsaPublicKey(initInfo.getString("initial_url"));
            String authUrl=rsaJson.getString("url");
            // The shared key from the RSA reply's hash field is saved to preferences before
            // postAuth is called.
            PreferenceManager.getInstance().setSharedKey(rsaJson.getString("hash"),mContext);
            JSONObject authJson=client.postAuth(authUrl);
            resourcesJson = client.getResourceInfo(authJson.getString("resources"));
        }
        catch (DarknessApiException e)
        {
            LogUtil.e(e);
        }
        catch (DarknessCryptoException e)
        {
            LogUtil.e(e);
        }
        catch (JSONException e)
        {
            LogUtil.e(e);
        }

        // Returns null during maintenance and on any caught exception; otherwise it returns the
        // resource JSON.
        return resourcesJson;
    }
}
