/*
 * Rewrites a promotion's list of sales point configurations on the server from the user's local
 * edits, as a persistent background job in the Promotion group. onRun fetches the promotion and
 * asks PromoConfSalesPointUtils what was added, removed or updated compared with the local data.
 * It then merges those changes into the server's list and sends the whole list back. Only a JSON
 * copy of the local edits is persisted, so onRun rebuilds the list from it when needed. A failed
 * instance is never rerun; shouldReRunOnThrowable enqueues a delayed copy for most errors.
 */
package net.jalraro.eorder2.worker.job;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.data.dao.PromoConfSalesPointDao;
import net.jalraro.eorder2.entity.data.PromoConfSalesPoint;
import net.jalraro.eorder2.entity.data.Promotion;
import net.jalraro.eorder2.exception.RequestException;
import net.jalraro.eorder2.misc.CrashReporter;
import net.jalraro.eorder2.misc.MLog;
import net.jalraro.eorder2.onlinedata.dao.EorderREST;
import net.jalraro.eorder2.ui.adapter.PromoDetailsAdapter.PromoConfClientData;
import net.jalraro.eorder2.util.PromoConfSalesPointUtils;
import net.jalraro.eorder2.util.Utils;

public class UpdatePromotionConfsInApi extends Job {

    /**
     * Highest priority and a shared group id; the queue runs jobs of one group one at a time.
     */
    private static final Params PARAMS = new Params(Integer.MAX_VALUE).setPersistent(true).setRequiresNetwork(true).setGroupId(Promotion.class.getSimpleName());
    /**
     * Same settings with a 60 000 ms (60 s) wait, used by every retry.
     */
    private static final Params RETRY_PARAMS = new Params(Integer.MAX_VALUE).setPersistent(true).setRequiresNetwork(true).setDelayMs(60 * 1000).setGroupId(Promotion.class.getSimpleName());
    private transient SalesApplication application;
    private transient EorderREST eorderREST;
    private transient PromoConfSalesPointDao promoConfSalesPointDao;
    private transient boolean promoGot;

    private final String promotionId;
    /**
     * Lost when the job is persisted; jsonConfClientDatas holds the copy that survives.
     */
    private transient List<PromoConfClientData> confClientDatas;
    private String jsonConfClientDatas;

    public UpdatePromotionConfsInApi(String promotionId, List<PromoConfClientData> confClientDatas) {
        this(promotionId, confClientDatas, false);
    }

    private UpdatePromotionConfsInApi(String promotionId, List<PromoConfClientData> confClientDatas, boolean delayed) {
        super(delayed ? RETRY_PARAMS : PARAMS);
        this.promotionId = promotionId;
        this.confClientDatas = confClientDatas;
        try {
            // Serialized at construction because only this string is kept once the job is stored.
            this.jsonConfClientDatas = Utils.getObjectMapper().writeValueAsString(confClientDatas);
        } catch (JsonProcessingException e) {
            CrashReporter.sendException(e);
        }
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {
        // the transient list is lost when the job is persisted, restore it from JSON
        if(confClientDatas == null) confClientDatas = getConfClientDatas();

        application = (SalesApplication) getApplicationContext();
        promoConfSalesPointDao = application.getObjectManager().getHelper().getPromoConfSalesPointDao();
        eorderREST = application.getObjectManager().getEorderREST();

        final Promotion promotion = eorderREST.getPromotion(promotionId);
        promoGot = true;

        List<PromoConfSalesPoint> resultConfSalesPoints = promotion.getConfSalesPoints();

        // A promotion with no configurations yet counts as an empty list, so the merge still
        // works.
        if(resultConfSalesPoints == null){
            resultConfSalesPoints = new ArrayList<>();
        }

        final PromoConfSalesPointUtils.ConfSalesPointsChanges changesMadeToConfSalesPoints = PromoConfSalesPointUtils.getChangesMadeToConfSalesPoints(resultConfSalesPoints, confClientDatas, application.getLogInPreferences().getUserAgentCode());
        // Both removed and updated entries are dropped by sales point id, then the added and
        // updated ones are appended. For example, server list [A, B, C] with B edited, C removed
        // and D added becomes [A, D, B'].
        final List<String> confSalesPointsIdsToRemove = PromoConfSalesPointUtils.getSalesPointIds(changesMadeToConfSalesPoints.removedConfs);
        confSalesPointsIdsToRemove.addAll(PromoConfSalesPointUtils.getSalesPointIds(changesMadeToConfSalesPoints.updatedConfs));
        PromoConfSalesPointUtils.removeConfSalesPointsFromListByIds(resultConfSalesPoints, confSalesPointsIdsToRemove);
        resultConfSalesPoints.addAll(changesMadeToConfSalesPoints.addedConfs);
        resultConfSalesPoints.addAll(changesMadeToConfSalesPoints.updatedConfs);

        final Map<String, Object> updateMap = new HashMap<>(1);
        updateMap.put("confsalespoint", resultConfSalesPoints);

        // Sends the full merged list, so entries this user did not change are sent back as the
        // server returned them.
        eorderREST.putPromotion(promotionId, updateMap);
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // Returned unchanged on every path; retries are new jobs that start from a fresh fetch of
        // the promotion.
        RetryConstraint retryConstraint = new RetryConstraint(false);
        throwable.printStackTrace();
        if (throwable instanceof RequestException) {
            RequestException requestException = (RequestException) throwable;
            MLog.d(this, "shouldReRunOnThrowable, type: " + requestException.getType());

            if (requestException.getType() == 2) {
                application.getOrdinaryJobManager().stop();
                application.getStatePreferences().setAccountHealthy(false);
                retryJob();
            } else if (requestException.getType() == 4) {
                application.getOrdinaryJobManager().stop();
                application.getStatePreferences().setAccountHealthy(false);
                retryJob();
            } else if (requestException.getType() == 5) {
                retryJob();
            }else if(requestException.getType() == 1){
                CrashReporter.sendException(throwable);
                final int statusCode = requestException.getStatusCode();
                // 404 and 412 end the job with no retry; every other status code is retried after
                // the delay.
                if(statusCode != 404 && statusCode != 412) {
                    retryJob();
                }
            }
        } else {
            CrashReporter.sendException(throwable);
        }
        return retryConstraint;
    }

    /**
     * Returns null when the JSON cannot be read, after reporting the error.
     */
    private List<PromoConfClientData> getConfClientDatas() {
        TypeReference<List<PromoConfClientData>> typeReference = new TypeReference<List<PromoConfClientData>>() {
        };
        try {
            return Utils.getObjectMapper().readValue(jsonConfClientDatas, typeReference);
        } catch (IOException e) {
            CrashReporter.sendException(e);
        }
        return null;
    }

    private void retryJob() {
        // The new job serializes the current list again for its own persistence.
        application.getOrdinaryJobManager().addJob(new UpdatePromotionConfsInApi(promotionId, confClientDatas, true));
    }
}
