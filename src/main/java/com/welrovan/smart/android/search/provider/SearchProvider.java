package com.welrovan.smart.android.search.provider;

import java.util.Arrays;
import java.util.Collection;

/**
 * The web search engines. Each is on when its "searchenable-<name>" key in the search preferences
 * is true, or, with no key, when it is in _defaultsEnabled.
 */
public class SearchProvider {

    public static final Collection<String> _defaultsEnabled = Arrays.asList("CMM Search", "Google", "PlayStore");
}
