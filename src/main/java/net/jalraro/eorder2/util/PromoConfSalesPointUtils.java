/*
 * Compares the stored sales point promo configurations with the edited rows from
 * PromoDetailsAdapter and sorts the differences into added, removed and updated lists. Both sides
 * are keyed by sales point id: generateMap indexes the stored confs, and each edited row is looked
 * up there. Each change is rebuilt as a new PromoConfSalesPoint carrying the agent code rather
 * than reusing a stored object. The other helpers index rows or confs by sales point id, list ids,
 * and remove confs by id.
 */
package net.jalraro.eorder2.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.jalraro.eorder2.entity.data.PromoConfSalesPoint;
import net.jalraro.eorder2.ui.adapter.PromoDetailsAdapter;

public class PromoConfSalesPointUtils {

    public static Map<String, PromoConfSalesPoint> generateMap(Collection<PromoConfSalesPoint> promoConfSalesPoints) {
        if (Utils.isCollectionEmpty(promoConfSalesPoints)) {
            return new HashMap<String, PromoConfSalesPoint>(0);
        } else {
            Map<String, PromoConfSalesPoint> map = new HashMap<String, PromoConfSalesPoint>(promoConfSalesPoints.size());
            for (PromoConfSalesPoint promoConfSalesPoint : promoConfSalesPoints) {
                // When two confs share a sales point id, the later one replaces the earlier in the
                // map.
                map.put(promoConfSalesPoint.getSalesPointId(), promoConfSalesPoint);
            }
            return map;
        }
    }

    public static List<String> getSalesPointIds(Collection<PromoConfSalesPoint> points) {
        if (Utils.isCollectionEmpty(points)) {
            return new ArrayList<String>(0);
        } else {
            List<String> list = new ArrayList<String>(points.size());
            for (PromoConfSalesPoint point : points) {
                list.add(point.getSalesPointId());
            }
            return list;
        }
    }

    public static Map<String, PromoDetailsAdapter.PromoConfClientData> generateMapFromConfClientData(Collection<PromoDetailsAdapter.PromoConfClientData> datas) {
        if (Utils.isCollectionEmpty(datas)) {
            return new HashMap<String, PromoDetailsAdapter.PromoConfClientData>(0);
        } else {
            Map<String, PromoDetailsAdapter.PromoConfClientData> map = new HashMap<String, PromoDetailsAdapter.PromoConfClientData>(datas.size());
            for (PromoDetailsAdapter.PromoConfClientData data : datas) {
                // As with stored confs, a repeated sales point id keeps only the last row.
                map.put(data.salesPointId, data);
            }
            return map;
        }
    }

    /**
     * Groups the three change lists; they start empty, so isEmpty is true until
     * getChangesMadeToConfSalesPoints adds to one.
     */
    public static class ConfSalesPointsChanges {
        public List<PromoConfSalesPoint> addedConfs = new ArrayList<PromoConfSalesPoint>();
        public List<PromoConfSalesPoint> removedConfs = new ArrayList<PromoConfSalesPoint>();
        public List<PromoConfSalesPoint> updatedConfs = new ArrayList<PromoConfSalesPoint>();
        public boolean isEmpty() {
            return Utils.isCollectionEmpty(addedConfs) && Utils.isCollectionEmpty(removedConfs) && Utils.isCollectionEmpty(updatedConfs);
        }
    }

    public static ConfSalesPointsChanges getChangesMadeToConfSalesPoints(Collection<PromoConfSalesPoint> oldConfs, Collection<PromoDetailsAdapter.PromoConfClientData> newConfs, String agentCode) {
        ConfSalesPointsChanges changes = new ConfSalesPointsChanges();
        // With no edited rows, the result is empty even when stored confs exist, so nothing counts
        // as removed.
        if (Utils.isCollectionEmpty(newConfs)) {
            return changes;
        } else {
            // generateMap gives an empty map for null stored confs, so then every enabled row
            // counts as added.
            Map<String, PromoConfSalesPoint> oldConfsMap = generateMap(oldConfs);
            // Example: stored A with discount 10 and B with no discount; rows A enabled with 10, B
            // disabled, C enabled with 5. The result is C added, B removed, and no update.
            for (PromoDetailsAdapter.PromoConfClientData newConf : newConfs) {
                PromoConfSalesPoint existingConfWithSameSalesPoint = oldConfsMap.get(newConf.salesPointId);
                if (existingConfWithSameSalesPoint == null) {
                    // A disabled row with no stored conf is not a change: it was off and stays
                    // off.
                    if (newConf.isEnabled) {
                        changes.addedConfs.add(makeConfSalesPointFromConfData(newConf, agentCode));
                    }
                    continue;
                } else {
                    if (newConf.isEnabled) {
                        // A stored null discount counts as zero, so an edited discount of 0
                        // against a stored null is not an update.
                        BigDecimal oldDiscount = (existingConfWithSameSalesPoint.getDiscount() == null) ? BigDecimal.ZERO : existingConfWithSameSalesPoint.getDiscount();
                        // A null edited discount never counts as an update; compareTo ignores
                        // scale, so 5.0 against 5.00 is equal while 5 against 7 is an update.
                        if (newConf.discount != null && newConf.discount.compareTo(oldDiscount) != 0) {
                            changes.updatedConfs.add(makeConfSalesPointFromConfData(newConf, agentCode));
                        }
                    } else {
                        // A disabled row that has a stored conf is reported as removed, built from
                        // the row's own fields.
                        changes.removedConfs.add(makeConfSalesPointFromConfData(newConf, agentCode));
                    }
                }
            }
            return changes;
        }
    }

    /**
     * Only the sales point id, discount and agent code are set; other fields keep the defaults of
     * a new PromoConfSalesPoint.
     */
    public static PromoConfSalesPoint makeConfSalesPointFromConfData(PromoDetailsAdapter.PromoConfClientData data, String agentCode) {
        PromoConfSalesPoint point = new PromoConfSalesPoint();
        point.setSalesPointId(data.salesPointId);
        point.setDiscount(data.discount);
        point.setAgentCode(agentCode);
        return point;
    }

    public static void removeConfSalesPointsFromListByIds(Collection<PromoConfSalesPoint> confs, Collection<String> ids) {
        if (Utils.isCollectionEmpty(confs) || Utils.isCollectionEmpty(ids)) {
            return;
        } else {
            // Matches are gathered first and removed afterwards with removeAll, so confs is not
            // changed while it is being iterated.
            List<PromoConfSalesPoint> toRemove = new ArrayList<PromoConfSalesPoint>();
            for (PromoConfSalesPoint conf : confs) {
                if (ids.contains(conf.getSalesPointId())) {
                    toRemove.add(conf);
                }
            }
            confs.removeAll(toRemove);
            return;
        }
    }

}
