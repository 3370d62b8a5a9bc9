/*
 * Pulls the name of each revaluation reason into a list in iteration order. An input that
 * CollectionUtils reports as empty gives a new empty list.
 */
package net.jalraro.eorder2.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.jalraro.eorder2.entity.data.RevaluationReason;

public class RevaluationReasonUtils {

    public static List<String> getReasonNames(Collection<RevaluationReason> reasons) {
        if (CollectionUtils.isEmpty(reasons)) {
            return new ArrayList<>(0);
        }

        List<String> reasonNames = new ArrayList<>(reasons.size());
        for (RevaluationReason reason : reasons) {
            reasonNames.add(reason.name);
        }
        return reasonNames;
    }

}
