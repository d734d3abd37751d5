/*
 * Asks MediaCache to make sure each URL is cached, one after another in list order, using the
 * application context.
 */
package com.vallaria.messenger.nativeapp

import android.app.Application
import com.vallaria.messenger.nativeapp.data.MediaCache

internal suspend fun cacheMediaUrls(urls: List<String>, model: AppViewModel) {
    for (url in urls) MediaCache.ensureCached(model.getApplication<Application>(), url)
}
