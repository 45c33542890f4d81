package net.lordavia.ge_puzzle_eng.models;

import java.util.List;

/**
 * The content list with the ad-free flags and the promo popup (popImgSeq 0 means none).
 */
public class ContentListResponse {
    private List<Content> result;
    public String adFreeFl;
    public String adFreeCode;
    public int popImgSeq;
    public String popLinkUrl;

    public List<Content> getResult() {
        return result;
    }
}
