/*
 * Holds one ad parsed from the server reply, with fields named after the reply's JSON keys.
 * native_material and style_id are public, so other code can overwrite them after parsing. The
 * stash lets SDK code attach per-ad flags such as need_show_coin or misu_coin_prefix, and they
 * travel with the object.
 */
package com.elvenor.advlib.__remote__.core.proto.response;

import com.elvenor.advlib.__remote__.core.proto.throwable.NoSuchMaterialException;
import com.elvenor.advlib.__remote__.ui.incite.TraceRcvBean;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One ad of the server's reply, parsed from its JSON. The stash holds the SDK's own flags for the
 * ad and is not part of the reply.
 */
public class AdsObject {

    public NativeMaterial native_material;
    public int style_id;
    private String search_id;
    private String idea_id;
    private String adslot_id;
    private int put_type;
    private int interaction_type;
    private int ad_type;
    private String dp_url;
    private boolean is_dsp;
    /**
     * Marked transient so that JSON mapping neither reads nor writes it; it changes only through
     * putStash.
     */
    private transient Map<String, Object> stash = new HashMap<>();

    public String getSearchID() {
        return search_id;
    }

    public String getIdeaId() {
        return idea_id;
    }

    public String getAdslotId() {
        return adslot_id;
    }

    public int getPutType() {
        return put_type;
    }

    public int getInteractionType() {
        return interaction_type;
    }

    public int getAdType() {
        return ad_type;
    }

    public String getDpUrl() {
        return dp_url;
    }

    public boolean isDspAd() {
        return is_dsp;
    }

    /**
     * Throws instead of returning null, so every caller must handle a missing material. The
     * message carries search_id to identify the ad.
     */
    public NativeMaterial getNativeMaterial() throws NoSuchMaterialException {
        if (native_material == null) {
            throw new NoSuchMaterialException("no native_material in ad " + search_id);
        }
        return native_material;
    }

    /**
     * Builds a new bean on every call from the current search and idea ids, so it reflects them as
     * they are at the time of the call.
     */
    public TraceRcvBean getTraceRcvBean() {
        return new TraceRcvBean(search_id, idea_id);
    }

    public Object getStash(String key) {
        return stash.get(key);
    }

    /**
     * Returns defaultValue when the key is not stashed.
     */
    @SuppressWarnings("unchecked")
    public <T> T getStash(String key, T defaultValue) {
        Object value = stash.get(key);
        // A value of the wrong type is not caught here. Because of erasure, the cast only fails
        // where the caller uses the result as T. A key stored with null also yields defaultValue.
        return value == null ? defaultValue : (T) value;
    }

    public void putStash(String key, Object value) {
        stash.put(key, value);
    }

    public static class NativeMaterial {

        public List<String> post_clk;
        public int tbtj_coin;
        public int width;
        public int height;
        public int ad_src;
    }
}
