package fi.selbenix.ads.interfaces;

import fi.selbenix.ads.AdManager;

/**
 * Registration of slot listeners, which hear when all slot ads have been downloaded.
 */
public interface AdManagerListening {
    void addSlotListener(AdManager.SlotListener slotListener);

    void removeSlotListener(AdManager.SlotListener slotListener);
}
