/*
 * Keeps a process-wide registry of which callers want realtime socket packets, nested as packet id
 * to caller object to tag id to SocketRealtimeItemsInfo. Callers register and unregister single
 * tag entries, drop everything for one caller when it goes away, or clear the whole registry. The
 * live outer map is handed out by getRealtimeDistribInfo. All three levels are ConcurrentHashMap
 * instances, so a null packet id, caller object, tag id or info value is rejected with
 * NullPointerException.
 */
package m.client.android.library.core.networks.socket;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import m.client.android.library.core.utils.PLog;
import m.client.android.library.core.view.AbstractActivity;

public class SocketRealtimePacketManager {


    private final String CLASS_TAG = "SOCKET_REALTIME_PACKET_MANAGER";

    private static SocketRealtimePacketManager instance;

    /**
     * Lazily creates the single shared instance. The second null check inside the class lock stops
     * two threads that both saw null from each creating one.
     */
    public static SocketRealtimePacketManager getInstance() {

        if (instance == null) {
            synchronized (SocketRealtimePacketManager.class) {
                if (instance == null)
                    instance = new SocketRealtimePacketManager();
            }
        }

        return instance;

    }

    /**
     * 송수신 실시간 보흔처리 맵
     * key	: 팩킷아이디
     * value	: Activity별 등록 정보 맵 (tagId → SocketRealtimeItemsInfo)
     */
    private Map<String, Object> trItems = new ConcurrentHashMap<String, Object>();


    /**
     * Returns the registry map itself, not a copy, so changes made through it alter registrations
     * directly.
     */
    public Map<String, Object> getRealtimeDistribInfo() {
        return this.trItems;
    }


    /** 전문의 송수신유지 관계를 등록한다. */
    public boolean registerRealtimeDistributionInfo(String packetId, SocketRealtimeItemsInfo rtItemsInfo, Object activity) {

        // Returns true for a new tag entry and false when the same tag id was already registered
        // for this caller under this packet id. In both cases the given info is stored, replacing
        // any earlier one.
        boolean nResult = true;

        if (this.trItems.containsKey(packetId)) {

            // The cast relies on every value in trItems being the nested caller map built in this
            // method.
            Map<Object, Map<String, SocketRealtimeItemsInfo>> trsByClass = (Map<Object, Map<String, SocketRealtimeItemsInfo>>) this.trItems.get(packetId);

            if (trsByClass.containsKey(activity)) {
                Map<String, SocketRealtimeItemsInfo> trs = trsByClass.get(activity);

                // Same tag id again: the newer info overwrites the old one and the call reports
                // false.
                if (trs.containsKey(rtItemsInfo.getNetOptions().tagId)) {
                    trs.put(rtItemsInfo.getNetOptions().tagId, rtItemsInfo);
                    nResult = false;
                } else {
                    trs.put(rtItemsInfo.getNetOptions().tagId, rtItemsInfo);
                }

            } else {
                final Map<String, SocketRealtimeItemsInfo> trs = new ConcurrentHashMap<String, SocketRealtimeItemsInfo>();
                trs.put(rtItemsInfo.getNetOptions().tagId, rtItemsInfo);

                // 같은 팩킷아이디에 등록된 다른 Activity 정보는 그대로 둔다.
                trsByClass.put(activity, trs);
            }

        } else {

            // First registration for this packet id. Both inner levels are built before being put
            // into trItems, so the packet id appears with its first entry already in place.
            final Map<String, SocketRealtimeItemsInfo> trs = new ConcurrentHashMap<String, SocketRealtimeItemsInfo>();
            trs.put(rtItemsInfo.getNetOptions().tagId, rtItemsInfo);

            final Map<Object, Map<String, SocketRealtimeItemsInfo>> trsByClass = new ConcurrentHashMap<Object, Map<String, SocketRealtimeItemsInfo>>();
            trsByClass.put(activity, trs);

            this.trItems.put(packetId, trsByClass);
        }

        PLog.i(CLASS_TAG, "Will register request [" + nResult + "]");

        return nResult;
    }

    /** 현재 등록된 모든 전문의 송수신 유지 정보를 제거한다. */
    public void removeAllRealtimeDistributionInfo() {
        trItems.clear();
    }

    /**
     * Drops every registration held by the given caller across all packet ids, and removes a
     * packet id entirely once no caller is left under it. Removing keys while looping over keySet
     * is allowed here because ConcurrentHashMap iterators are weakly consistent and do not throw
     * ConcurrentModificationException.
     */
    public void removeRealtimeDistributionInfo(Object activity) {

        Set<String> trItemsEntry = null;
        Map<Object, Map<String, SocketRealtimeItemsInfo >> trsByClass = null;

        if (trItems != null) {

            trItemsEntry = trItems.keySet();
            for (String packetId : trItemsEntry) {
                trsByClass = (Map<Object, Map<String, SocketRealtimeItemsInfo>>) trItems.get(packetId);

                trsByClass.remove(activity);
                if (trsByClass.isEmpty()) {
                    trItems.remove(packetId);
                }


            }

        }



    }


    /** 현재 실시간 처리를 위해 등록된 전문의 정보를 확인한다. */
    public void showRealtimeDistributionInfo() {

        // Logs one line per packet id, for example "RManager INFO->P1[WIN<id>[t1,t2,], ]", listing
        // each caller's class id and its tag ids. Every registered caller object must be an
        // AbstractActivity, or assigning it to the loop variable throws ClassCastException.
        final Iterator<String> trKeys = trItems.keySet().iterator();
        Map<AbstractActivity, Map<String, SocketRealtimeItemsInfo>> trInfo = null;

        StringBuffer buff = null;

        while (trKeys.hasNext()) {
            buff = new StringBuffer();
            String trCode = trKeys.next();

            buff.append("RManager INFO->");
            buff.append(trCode);
            buff.append("[");
            trInfo = (Map<AbstractActivity, Map<String, SocketRealtimeItemsInfo>>) trItems.get(trCode);

            for (AbstractActivity activity : trInfo.keySet()) {
                buff.append("WIN<");
                buff.append(activity.getClassId());
                buff.append(">[");
                for (SocketRealtimeItemsInfo rtInfo : trInfo.get(activity).values()) {
                    buff.append(rtInfo.getNetOptions().tagId);
                    buff.append(",");
                }
                buff.append("]");
                buff.append(", ");
            }
            buff.append("]");

            PLog.i(CLASS_TAG, buff.toString());
        }
    }


    /**
     * Removes one tag entry and returns true only if that packet id, caller and tag id were all
     * registered. Emptied caller and packet maps are left in place; only
     * removeRealtimeDistributionInfo prunes a packet id, and only when removing a caller leaves it
     * empty.
     */
    public boolean unregisterRealtimeDistributionInfo(String packetId, SocketRealtimeItemsInfo rtItemsInfo, Object activity) {

        boolean nResult = false;
        Map<Object, Map<String, SocketRealtimeItemsInfo>> trsByClass = null;
        Map<String, SocketRealtimeItemsInfo> trs = null;

        if (trItems.containsKey(packetId)) {
            trsByClass =  (Map<Object, Map<String, SocketRealtimeItemsInfo>>) trItems.get(packetId);
            if (trsByClass != null) {
                if (trsByClass.containsKey(activity)) {
                    trs = trsByClass.get(activity);
                    if (trs.containsKey(rtItemsInfo.getNetOptions().tagId)) {
                        trs.remove(rtItemsInfo.getNetOptions().tagId);
                        nResult = true;

                        PLog.i(CLASS_TAG, "Will unregister request [" + nResult + "], will remove["+ rtItemsInfo.getNetOptions().tagId + "]");
                    }
                }

            }
        }

        PLog.i(CLASS_TAG, "Will unregister request [" + nResult + "]");

        return nResult;
    }

}
