package com.welrovan.smart.android.news.model;

/**
 * The kind of documents asked from the content API: organic articles only, or articles mixed with
 * promoted ones.
 */
public enum ContentType {
    ORGANIC, PROMOTED
}
