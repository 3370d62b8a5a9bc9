/*
 * Integer priorities that the sync jobs hand to the job queue's Params. The queue starts a waiting
 * job with a larger value before one with a smaller value. Every value here is distinct, so the
 * order between entity types is fixed: settings (10000) start first, then user (1050) and account
 * (1040), and users (100) start last.
 */
package net.jalraro.eorder2.service.sync.syncjob;

/**
 * Contains priorities for sync jobs
 */
public interface SyncJobPriorities {

    int PRIORITY_PRODUCT_SUPER_POSITION = 350;
    int PRIORITY_CLIENT_CHANNEL = 900;
    int PRIORITY_CLIENT = 950;
    int PRIORITY_PRICE = 550;
    int PRIORITY_PROMOTION = 450;
    int PRIORITY_USERS = 100;
    int PRIORITY_TEAMS = 120;
    int PRIORITY_PRICE_LIST_TEMPLATE = 220;
    int PRIORITY_PRICE_LIST_PRODUCT = 600;
    int PRIORITY_PRICE_LIST = 800;
    int PRIORITY_TAGS = 250;
    int PRIORITY_CATEGORY = 700;
    int PRIORITY_TASK = 720;
    int PRIORITY_POS_LIST = 710;
    int PRIORITY_STOCK = 500;
    int PRIORITY_CATALOG = 400;
    int PRIORITY_FORM = 300;
    int PRIORITY_FORM_LIST_ITEM = 330;
    int PRIORITY_HISTORY_SALES_DB = 150;
    int PRIORITY_HISTORY_PHOTOS = 180;
    int PRIORITY_HISTORY = 200;
    int PRIORITY_PRODUCT = 650;
    int PRIORITY_ACCOUNT = 1040;
    int PRIORITY_ACTIVITY = 750;
    int PRIORITY_SALES_POINT = 850;
    int PRIORITY_USER = 1050;
    int PRIORITY_USER_TURNOVER = 1000;
    int PRIORITY_AGENT_PRICE_LIST = 525;
    int PRIORITY_SETTINGS = 10000;
    int PRIORITY_CUSTOM_KPI = 990;
    int PRIORITY_CUSTOM_KPI_HEAD = 980;
    int PRIORITY_OOS_PROBLEMS = 225;
    int PRIORITY_OOS_REASONS = 230;
}
