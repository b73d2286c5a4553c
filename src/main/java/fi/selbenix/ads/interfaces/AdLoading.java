package fi.selbenix.ads.interfaces;

import fi.selbenix.ads.Ad;

import java.io.File;

/**
 * Looks up a loaded ad by identifier in a container directory.
 */
public interface AdLoading {
    Ad getAd(String identifier, File containerDir);
}
