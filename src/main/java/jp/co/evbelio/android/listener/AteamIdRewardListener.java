package jp.co.evbelio.android.listener;

import jp.co.evbelio.jakomo.reward.AteamRewardInterface;

/**
 * Web ビューが持つ AteamID 成果報酬のリスナーです。<br>
 * {@link jp.co.evbelio.android.provider.AteamIdProvider#claimReward(AteamRewardInterface)} にそのまま渡せます。
 */
public interface AteamIdRewardListener extends AteamRewardInterface {
}
