/*
 * Persists the logged-in user and account as JSON in a private SharedPreferences file and keeps an
 * in-memory copy of each. The setters update the cached object first and then write or remove the
 * JSON. The getters deserialize lazily on first use and fall back to a placeholder object when
 * nothing is stored or parsing fails. The convenience getters read single fields from these cached
 * objects, and clear drops both caches and the stored file.
 */
package net.jalraro.eorder2.data.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.IOException;

import net.jalraro.eorder2.entity.data.AccountModel;
import net.jalraro.eorder2.misc.CrashReporter;
import net.jalraro.eorder2.onlinedata.User;
import net.jalraro.eorder2.util.Utils;

public class LogInPreferences {
    private static final String PREF_NAME = "logIn_prefs";
    private static final String PREF_USER_OBJECT = "user_object";
    private static final String PREF_ACCOUNT_OBJECT = "account_object";

    private final Context context;
    private final SharedPreferences prefs;

    /**
     * Cached copies; null means not yet loaded from storage.
     */
    private User user;
    private AccountModel account;

    public LogInPreferences(Context context) {
        this.context = context;
        this.prefs =  context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }


    public void setUserData(User user) {
        // The cache is set before serializing, so this instance returns the new user even when
        // writing the JSON fails and the earlier stored value remains.
        this.user = user;
        // Null removes the stored JSON, so a later getUser returns the placeholder user.
        if (user == null) {
            prefs.edit().remove(PREF_USER_OBJECT).apply();
        } else {
            try {
                String userJson = Utils.getObjectMapper().writeValueAsString(user);
                prefs.edit().putString(PREF_USER_OBJECT, userJson).apply();
            } catch (JsonProcessingException e) {
                CrashReporter.sendException(e);
            }
        }
    }

    public void setAccountData(AccountModel account) {
        this.account = account;
        if (account == null) {
            prefs.edit().remove(PREF_ACCOUNT_OBJECT).apply();
        } else {
            try {
                String accountJson = Utils.getObjectMapper().writeValueAsString(account);
                prefs.edit().putString(PREF_ACCOUNT_OBJECT, accountJson).apply();
            } catch (JsonProcessingException e) {
                CrashReporter.sendException(e);
            }
        }
    }

    public User getUser() {
        if (user == null) {
            String userJson = prefs.getString(PREF_USER_OBJECT, null);
            if (userJson != null) {
                try {
                    user = Utils.getObjectMapper().readValue(userJson, User.class);
                } catch (IOException e) {
                    CrashReporter.sendException(e);
                }
            }
            // Reached when nothing was stored or parsing failed; the placeholder is cached, so
            // later calls skip storage until a setter or clear resets it.
            if (user == null) {
                user = getNullUser();
            }
        }
        return user;
    }

    public AccountModel getAccount() {
        if (account == null) {
            String accountJson = prefs.getString(PREF_ACCOUNT_OBJECT, null);
            if (accountJson != null) {
                try {
                    account = Utils.getObjectMapper().readValue(accountJson, AccountModel.class);
                } catch (IOException e) {
                    CrashReporter.sendException(e);
                }
            }
            if (account == null) {
                account = getNullAccount();
            }
        }
        return account;
    }


    /**
     * Falls back to en when the user's language field is null.
     */
    public String getUserLanguage() {
        if (getUser() != null && getUser().language != null) {
            return getUser().language;
        } else {
            return "en";
        }
    }

    public String getUserToken() {
        return getUser() == null ? "" : getUser().token;
    }

    public int getUserId() {
        return getUser() == null ? 0 : getUser().userId;
    }

    public String getUserName() {
        return getUser() == null ? "" : getUser().email;
    }

    public String getUserAgentCode() {
        return getUser() == null ? "" : getUser().agentCode;
    }

    public int getAccountId() {
        return getAccount() == null ? 0 : getAccount().id;
    }

    public int getUserLocationTrackingFrequency() {
        return getUser() == null ? 0 : getUser().locationTrackingFrequency;
    }

    /**
     * Resetting the caches makes the next getter read storage again, which is now empty, so it
     * returns placeholders.
     */
    public void clear() {
        user = null;
        account = null;
        prefs.edit().clear().apply();
    }

    /**
     * Placeholder used when no user is stored: a fresh User whose language is en.
     */
    private User getNullUser() {
        User user = new User();
        user.language = "en";
        return user;
    }

    private AccountModel getNullAccount() {
        return new AccountModel();
    }
}
