/*
 * Top-level functions that Java code reaches through a class named InternalAccessor. They call
 * AdManager members under names that end in Internal. Each one passes its arguments on unchanged
 * and returns what AdManager returns. createAdManager passes its arguments on to AdManager.create
 * in the same way.
 */
@file:JvmName("InternalAccessor")

package fi.selbenix.ads

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import fi.selbenix.ads.interfaces.PersistentListener
import fi.selbenix.common.StorageOption
import fi.selbenix.common.interfaces.AppdataNetworking
import java.io.File
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

//region jvm internal bindings

fun AdManager.setUsesSlotAdsInternal() = setUsesSlotAds()

fun AdManager.addAnalyticsEventInternal(path: String, namePath: JSONArray, parameters: JSONObject?) =
    addAnalyticsEvent(path, namePath, parameters)

/**
 * The same identifier and containerDir pair is also taken by deleteAdInternal, hasLoadedAdInternal
 * and isLoadingAdInternal.
 */
fun AdManager.loadAdInternal(identifier: String, url: URL, expectedLength: Long, containerDir: File) =
    loadAd(identifier, url, expectedLength, containerDir)

fun AdManager.deleteAdInternal(identifier: String, containerDir: File) =
    deleteAd(identifier, containerDir)

/**
 * Unlike deleteAdInternal, this takes no identifier and acts on the whole containerDir.
 */
fun AdManager.deleteContainerInternal(containerDir: File) =
    deleteContainer(containerDir)

fun AdManager.hasLoadedAdInternal(identifier: String, containerDir: File): Boolean =
    hasLoadedAd(identifier, containerDir)

fun AdManager.isLoadingAdInternal(identifier: String, containerDir: File): Boolean =
    isLoadingAd(identifier, containerDir)

fun AdManager.addPersistentListenerInternal(persistentListener: PersistentListener) =
    addPersistentListener(persistentListener)

/**
 * Takes a listener of the same type as addPersistentListenerInternal, so the two are used as a
 * pair.
 */
fun AdManager.removePersistentListenerInternal(persistentListener: PersistentListener) =
    removePersistentListener(persistentListener)

/**
 * The return type is nullable, so callers must handle a missing placeholder.
 */
fun getPlaceholderImageInternal(identifier: String, containerDir: File, isPortrait: Boolean): Bitmap? =
    AdManager.getPlaceholderImage(identifier, containerDir, isPortrait)

/**
 * Takes a bitmap from getPlaceholderImageInternal once its null case has been handled.
 */
fun getRectForDrawingPlaceholderImageInternal(placeholderImage: Bitmap, targetRect: Rect): Rect =
    AdManager.getRectForDrawingPlaceholderImage(placeholderImage, targetRect)
//endregion

fun createAdManager(
    context: Context,
    applicationIdentifier: String,
    dataDirLocation: StorageOption,
    appdataNetworking: AppdataNetworking
): AdManager = AdManager.create(context, applicationIdentifier, dataDirLocation, appdataNetworking)
