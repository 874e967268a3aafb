/*
 * Robolectric tests of the DSP coin reward manager. They cover which ads match its coin style and
 * get its prefix, how often its coin prompt may show each day, and how adding a coin is granted
 * and reported. Ads are built from the template AD through Example. Outgoing requests are then
 * checked with Example.count by text fragments they contain, after Example.replies lets the given
 * number of them complete.
 */
package com.elvenor.advlib.__remote__.business.dspcoin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elvenor.advlib.__remote__.core.proto.response.AdsObject;
import com.elvenor.advlib.__remote__.framework.UniBundle;
import com.elvenor.advlib.__remote__.framework.config.ABConfigManager;
import com.elvenor.advlib.example.Example;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MiSuDSPCoinRewardManagerTest {

    /**
     * Base ad that the rule tests vary one key at a time by string replacement. With a member set,
     * interaction_type 1, ad_type 2, width 640 and ad_src 7 together give a match.
     */
    private static final String AD = "{\"search_id\":\"s\",\"interaction_type\":1,\"ad_type\":2,"
            + "\"native_material\":{\"width\":640,\"height\":320,\"ad_src\":7}}";
    private MiSuDSPCoinRewardManager mDspCoin;

    @Before
    public void setUp() throws Exception {
        // coin_count 100 is the amount the add-coin test expects in its success toast.
        Example.start("{\"interval_count\":0,\"day_count\":100,\"coin_count\":100}");
        mDspCoin = MiSuDSPCoinRewardManager.getInstance();
    }

    /**
     * The need_show_coin flag is stashed before setAdsObject, so the manager sees it when
     * isMatchCondition runs.
     */
    private boolean matches(String json, String member, boolean needShowCoin) {
        AdsObject ad = Example.ad(json, member);
        ad.putStash("need_show_coin", needShowCoin);
        mDspCoin.setAdsObject(ad);
        return mDspCoin.isMatchCondition(ad);
    }

    @Test
    public void setAdsObjectGivesMatchingAdsTheCoinStyle() throws Exception {
        // Search id s7 with member m7 is expected to get the lp prefix and have style_id
        // overwritten with the insert-page coin style.
        AdsObject matching = Example.ad(AD.replace("\"s\"", "\"s7\""), "m7");
        mDspCoin.setAdsObject(matching);
        assertEquals("lp", matching.getStash("misu_coin_prefix"));
        assertEquals(MiSuDSPCoinRewardManager.INSERT_PAGE_DSP_COIN_STYLE_ID, matching.style_id);
        assertTrue(mDspCoin.isMatchStyleId());
        mDspCoin.reportADShow();
        // reportADShow is expected to send one coinstyle_show report and one eej report, both
        // tagged with s7.
        Example.replies(2);
        assertEquals(1, Example.count("op1=coinstyle_show", "search_id=s7"));
        assertEquals(1, Example.count("op=eej", "search_id=s7"));
        // A deep link together with ad_src 5 is expected to give the dp prefix and no style match.
        AdsObject other = Example.ad(AD.replace("\"s\"", "\"s8\",\"dp_url\":\"app://open\"").replace("\"ad_src\":7", "\"ad_src\":5"), "m7");
        mDspCoin.setAdsObject(other);
        assertEquals("dp", other.getStash("misu_coin_prefix"));
        assertFalse(mDspCoin.isMatchStyleId());
    }

    @Test
    public void isMatchConditionRules() {
        // Each case changes one key of AD. An empty member, interaction_type 2, ad_type 3, width
        // 100 or ad_src 5 each fail the match, while ad_type 4 still passes.
        assertTrue(matches(AD, "m", false));
        assertFalse(matches(AD, "", false));
        assertFalse(matches(AD.replace("\"interaction_type\":1", "\"interaction_type\":2"), "m", false));
        assertTrue(matches(AD.replace("\"ad_type\":2", "\"ad_type\":4"), "m", false));
        assertFalse(matches(AD.replace("\"ad_type\":2", "\"ad_type\":3"), "m", false));
        assertFalse(matches(AD.replace("\"width\":640", "\"width\":100"), "m", false));
        assertFalse(matches(AD.replace("\"ad_src\":7", "\"ad_src\":5"), "m", false));
        // A DSP ad is expected to match only when its stash asks to show the coin.
        String dsp = AD.replace("{\"search_id\"", "{\"is_dsp\":true,\"search_id\"");
        assertFalse(matches(dsp, "m", false));
        assertTrue(matches(dsp, "m", true));
    }

    @Test
    public void isNeedShowEveryIntervalPlusOneCallUnderTheDailyLimit() {
        // With no config stored, a fresh manager is expected to refuse to show.
        ABConfigManager.getInstance().setConfigWithName("com_lechuan_mdwz_dsp_coin_reward", null);
        assertFalse(new MiSuDSPCoinRewardManager().isNeedShow());
        ABConfigManager.getInstance().setConfigWithName("com_lechuan_mdwz_dsp_coin_reward",
                "{\"interval_count\":2,\"day_count\":2}");
        MiSuDSPCoinRewardManager dspCoin = new MiSuDSPCoinRewardManager();
        StringBuilder shown = new StringBuilder();
        // With interval 2 and a daily limit of 2, the expected string shows on every third call
        // and stops after two shows. After the remembered day is reset at call 10 it counts from
        // scratch, showing again at call 12.
        for (int call = 1; call <= 12; call++) {
            if (call == 10) {
                // The day remembered is another one.
                UniBundle.putInt("ad_dsp_coin_reward_config", 0);
            }
            shown.append(dspCoin.isNeedShow() ? 'T' : 'F');
        }
        assertEquals("FFTFFTFFFFFT", shown.toString());
    }

    @Test
    public void addCoinGrantsOrReportsFailureWithServerMessage() throws Exception {
        // For member m9, the add_coin post is expected to carry memberid=m9 and coin=17, while the
        // toast shows the 100 from coin_count.
        mDspCoin.setAdsObject(Example.ad(AD.replace("\"s\"", "\"s9\""), "m9"));
        mDspCoin.addCoin();
        Example.replies(5);
        assertEquals("激励奖励 +100金币", ShadowToast.getTextOfLatestToast());
        assertEquals(1, Example.count("/task/add_coin", "memberid=m9", "coin=17"));
        assertEquals(1, Example.count("op1=coinstyle_click", "search_id=s9"));
        assertEquals(1, Example.count("op1=coinstyle_success", "search_id=s9"));
        // An instance of its own reports its own ad, not the singleton's.
        MiSuDSPCoinRewardManager own = new MiSuDSPCoinRewardManager();
        // An ad with a null member is expected to end in the failure toast and one coinstyle_fail
        // report under s10.
        own.setAdsObject(Example.ad(AD.replace("\"s\"", "\"s10\""), null));
        own.addCoin();
        Example.replies(5);
        assertEquals("缺少用户或金币", ShadowToast.getTextOfLatestToast());
        assertEquals(1, Example.count("op1=coinstyle_fail", "search_id=s10"));
    }
}
