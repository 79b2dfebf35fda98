package com.beauty.filter;

/**
 * Stand-in for the outside beauty-filter library, which can't be had: only the filter types that
 * VideoEngineImpl stages.
 */
public class FilterManager {
    public enum FilterType {
        Normal,
        BeautyFace,
        BeautyFaceHigh,
        BilateralBlur
    }
}
