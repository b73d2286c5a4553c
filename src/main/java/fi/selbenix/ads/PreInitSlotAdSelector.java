/*
 * Implements ISlotAdSelector with no selection logic. Every method except getAd and release logs
 * that no selector has been injected. getAdList, getState and getAd return null, and the other
 * methods do nothing beyond the log.
 */
package fi.selbenix.ads;

import fi.selbenix.common.Log;

import java.util.List;

class PreInitSlotAdSelector implements ISlotAdSelector
{
    @Override
    public void setState(String state)
    {
        Log.warn("Slot ad selector has not been injected.");
    }

    @Override
    public void enableAd(String adIdentifier)
    {
        Log.warn("Slot ad selector has not been injected.");
    }

    @Override
    public List<SlotAdInfo> getAdList()
    {
        Log.warn("Slot ad selector has not been injected.");
        // Callers get null rather than an empty list, so they must check for it before iterating.
        return null;
    }

    @Override
    public void adDidDisplay(String slotOfDisplaying, String slotToDisplayAt)
    {
        Log.warn("Slot ad selector has not been injected.");
    }

    @Override
    public void adDidNotDisplay(String slotOfDisplaying, String lastAnnouncedSlot)
    {
        Log.warn("Slot ad selector has not been injected.");
    }

    @Override
    public String getState()
    {
        Log.warn("Slot ad selector has not been injected.");
        return null;
    }

    @Override
    public String getAd(String slot)
    {
        return null;
    }

    @Override
    public void release()
    {

    }
}
