/*
 * Keeps an in-memory map from transaction guid to one record per transaction. Each record holds
 * four boolean flags (undelivery, delivery, SMS received, server confirm), a creation time, a wait
 * deadline, a storage record id and meta info. add creates a record and stamps its creation time,
 * which also fixes its deadline. Getters answer false or null for unknown guids, and setters
 * ignore them, so a guid must be added before its flags can be set. Every public method locks on
 * the instance.
 */
package com.belvaren.sdk.monetization.sms;

import java.util.Date;
import java.util.HashMap;
import java.util.Set;

public class SmsStatusesDelivery {

    /**
     * Read by StatusEntry.setTimeCreate only when an entry is created, so a change affects only
     * entries added afterwards. The default of 120 seconds gives a deadline 120000 ms after
     * creation.
     */
    public static int TIME_FOR_WAIT_DELIVERY_IN_SEC = 120;

    /* key: transaction guid,
    value: "statuses" object
     */
    private HashMap<String, StatusEntry> entriesByGuid;

    public SmsStatusesDelivery() {
        entriesByGuid = new HashMap<String, StatusEntry>();
    }

    /**
     * Replaces any earlier entry for the same guid. Re-adding therefore resets all four flags to
     * false, drops the storage record id and restarts the wait deadline.
     */
    public synchronized void add(String guid, String metaInfo) {
        StatusEntry s = new StatusEntry();
        s.setMetaInfo(metaInfo);
        s.setTimeCreate(new Date());
        entriesByGuid.put(guid, s);
    }

    /**
     * Returns the map's own key set view, not a copy, so it reflects later add and remove calls,
     * and removing from it removes entries. The lock covers only the call that obtains the view.
     */
    public synchronized Set<String> getAllGuids() {
        return entriesByGuid.keySet();
    }

    /**
     * An unknown guid reads as false here and in the other boolean getters, the same as a known
     * entry whose flag is unset. isGuidExist tells the two apart.
     */
    public synchronized boolean getDeliveryStatus(String guid) {
        StatusEntry s = entriesByGuid.get(guid);
        return s == null ? false : s.getDeliveryStatus();
    }

    public synchronized String getMetaInfo(String guid) {
        StatusEntry s = entriesByGuid.get(guid);
        return s == null ? null : s.getMetaInfo();
    }

    public synchronized boolean getServerConfirmStatus(String guid) {
        StatusEntry s = entriesByGuid.get(guid);
        return s == null ? false : s.getServerConfirmStatus();
    }

    public synchronized boolean getSmsReceivedStatus(String guid) {
        StatusEntry s = entriesByGuid.get(guid);
        return s == null ? false : s.getSmsReceivedStatus();
    }

    public synchronized Date getTimeCreate(String guid) {
        StatusEntry s = entriesByGuid.get(guid);
        return s == null ? null : s.getTimeCreate();
    }

    public synchronized Date getTimeWaitDelivery(String guid) {
        StatusEntry s = entriesByGuid.get(guid);
        return s == null ? null : s.getTimeWaitDelivery();
    }

    public synchronized Long getTransactionStorageRecordId(String guid) {
        StatusEntry s = entriesByGuid.get(guid);
        return s == null ? null : s.getTransactionStorageRecordId();
    }

    public synchronized boolean getUndeliveryStatus(String guid) {
        StatusEntry s = entriesByGuid.get(guid);
        return s == null ? false : s.getUndeliveryStatus();
    }

    /**
     * A null guid answers false without a lookup, even though add would store an entry under a
     * null key.
     */
    public synchronized boolean isGuidExist(String guid) {
        return guid == null ? false : entriesByGuid.containsKey(guid);
    }

    public synchronized void remove(String guid) {
        entriesByGuid.remove(guid);
    }


    /**
     * Setters change the stored entry in place and silently ignore guids that were never added or
     * were already removed.
     */
    public synchronized void setDeliveryStatus(String guid, boolean ok) {
        StatusEntry s = entriesByGuid.get(guid);
        if (s != null) {
            s.setDeliveryStatus(ok);
            entriesByGuid.put(guid, s);
        }
    }

    public synchronized void setServerConfirmStatus(String guid, boolean ok) {
        StatusEntry s = entriesByGuid.get(guid);
        if (s != null) {
            s.setServerConfirmStatus(ok);
            entriesByGuid.put(guid, s);
        }
    }

    public synchronized void setSmsReceivedStatus(String guid, boolean ok) {
        StatusEntry s = entriesByGuid.get(guid);
        if (s != null) {
            s.setSmsReceivedStatus(ok);
            entriesByGuid.put(guid, s);
        }
    }

    /**
     * The long is boxed to Long. Until this runs, the getter returns null for a known guid as well
     * as for an unknown one.
     */
    public synchronized void setTransactionStorageRecordId(String guid, long id) {
        StatusEntry s = entriesByGuid.get(guid);
        if (s != null) {
            s.setTransactionStorageRecordId(id);
        }
    }

    public synchronized void setUndeliveryStatus(String guid, boolean ok) {
        StatusEntry s = entriesByGuid.get(guid);
        if (s != null) {
            s.setUndeliveryStatus(ok);
            entriesByGuid.put(guid, s);
        }
    }

    /**
     * Per-guid record. Its four flags start false, while creation time, deadline, record id and
     * meta info stay null until set.
     */
    private final class StatusEntry {
        private boolean undeliveryStatus = false;
        private boolean deliveryStatus = false;
        private boolean smsReceivedStatus = false;
        private boolean serverConfirmStatus = false;
        private Date timeCreate;
        private Long transactionStorageRecordId;
        private String metaInfo;
        private Date timeWaitDelivery;

        public StatusEntry() {
        }

        /**
         * @param id the transactionStorageRecordId to set
         */
        public final void setTransactionStorageRecordId(Long id) {
            this.transactionStorageRecordId = id;
        }

        /**
         * @param metaInfo the metaInfo to set
         */
        public final void setMetaInfo(String metaInfo) {
            this.metaInfo = metaInfo;
        }

        /**
         * @param timeCreate the timeCreate to set
         */
        public final void setTimeCreate(Date timeCreate) {
            // The deadline is derived only here. Created at 1,000,000 ms with the default 120
            // seconds, it is 1,000,000 + 120 * 1000 = 1,120,000 ms. A null time leaves the
            // previous deadline in place. The seconds-to-milliseconds product is int arithmetic,
            // so settings above 2,147,483 seconds overflow before the addition.
            if (timeCreate != null) {
                this.timeWaitDelivery = new Date(timeCreate.getTime() + TIME_FOR_WAIT_DELIVERY_IN_SEC * 1000);
            }
            this.timeCreate = timeCreate;
        }

        public final void setUndeliveryStatus(boolean status) {
            undeliveryStatus = status;
        }

        public final boolean getUndeliveryStatus() {
            return undeliveryStatus;
        }

        public final void setDeliveryStatus(boolean status) {
            deliveryStatus = status;
        }

        public final boolean getDeliveryStatus() {
            return deliveryStatus;
        }

        public final void setSmsReceivedStatus(boolean status) {
            smsReceivedStatus = status;
        }

        public final boolean getSmsReceivedStatus() {
            return smsReceivedStatus;
        }

        public final void setServerConfirmStatus(boolean status) {
            serverConfirmStatus = status;
        }

        public final boolean getServerConfirmStatus() {
            return serverConfirmStatus;
        }

        /**
         * @return the timeCreate
         */
        public final Date getTimeCreate() {
            return timeCreate;
        }

        /**
         * @return the metaInfo
         */
        public final String getMetaInfo() {
            return metaInfo;
        }

        /**
         * @return the timeWaitDelivery
         */
        public final Date getTimeWaitDelivery() {
            return timeWaitDelivery;
        }

        /**
         * @return the transactionStorageRecordId
         */
        public final Long getTransactionStorageRecordId() {
            return transactionStorageRecordId;
        }
    }


}
