package net.jalraro.eorder2.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Normalizer;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Scanner;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.entity.data.PackSize;
import net.jalraro.eorder2.exception.DocumentRecreationException;
import net.jalraro.eorder2.misc.CrashReporter;
import net.jalraro.eorder2.misc.MLog;

/**
 * Class containing few utility static methods
 */
public class Utils {
    private static final String LOG_TAG = Utils.class.getSimpleName();
    public static final int DEFAULT_PRICE_DECIMAL_POINTS = 2;
    public static final BigDecimal BIG_DECIMAL_100 = new BigDecimal(100);
    public static final String LIST_DELIMITER = ":,:";
    private NumberFormat customNumberFormat;
    private DecimalFormat decimalFormat;
    private NumberFormat twoDecimalsNumberFormat;
    private static ObjectMapper objectMapper;
    private static JsonFactory jsonFactory;

    public int getPriceDecimalPoints() {
        return priceDecimalPoints;
    }

    public NumberFormat getTwoDecimalsNumberFormat() {
        return twoDecimalsNumberFormat;
    }

    private int priceDecimalPoints = DEFAULT_PRICE_DECIMAL_POINTS;
    public static Utils instance;

    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);
    private static final String REG_EX = "__w-((?:-?\\d+)+)__";
    private static final Pattern PATTERN = Pattern.compile(REG_EX);
    private static final AtomicLong INCREMENTER = new AtomicLong(0);

    public Utils() {
        initVariables();
    }

    /**
     * Creates utils with custom number of price decimal points
     *
     * @param priceDecimalPoints
     */
    public Utils(int priceDecimalPoints) {
        // Must be set before initVariables, since initPriceFormat reads it to fix the price
        // fraction digits.
        this.priceDecimalPoints = priceDecimalPoints;
        initVariables();
    }

    /**
     * Uses fixed fraction digits and no grouping in the "en" locale. With 2 points, 1234.5 formats
     * as "1234.50" and 1234.567 as "1234.57".
     */
    public static NumberFormat getCustomNumberFormat(int decimalPoints) {
        NumberFormat customNumberFormat = NumberFormat.getInstance(new Locale("en"));
        customNumberFormat.setMinimumFractionDigits(decimalPoints);
        customNumberFormat.setMaximumFractionDigits(decimalPoints);
        customNumberFormat.setGroupingUsed(false);
        return customNumberFormat;
    }

    public static Utils getInstance() {
        if (instance == null) {
            Log.i("eorder", "Utils instance is null");
            instance = new Utils();
        }
        return instance;
    }

    public static ObjectMapper getObjectMapper() {
        if (objectMapper == null) {
            objectMapper = new ObjectMapper();
        }
        return objectMapper;
    }

    public static JsonFactory getJsonFactory() {
        if (jsonFactory == null) {
            jsonFactory = new JsonFactory();
        }
        return jsonFactory;
    }

    /**
     * Builds the three formatters each instance uses. The quantity format shows up to six
     * decimals, drops trailing zeros and never groups. So 2.5000 prints "2.5", 3 prints "3" and
     * 1.1234567 prints "1.123457".
     */
    private void initVariables() {
        initPriceFormat();
        initTwoDecimalsNumberFormat();

        // Setup unlimited decimal format
        decimalFormat = new DecimalFormat("###.######");
        DecimalFormatSymbols decimalFormatSymbols;
        // Setup dot as decimal separator
        decimalFormatSymbols = new DecimalFormatSymbols(Locale.getDefault());
        // Only the decimal separator is forced to '.', whatever the device locale. The other
        // symbols still come from the default locale.
        decimalFormatSymbols.setDecimalSeparator('.');
        decimalFormat.setDecimalFormatSymbols(decimalFormatSymbols);
        decimalFormat.setGroupingUsed(false);
    }

    private void initPriceFormat() {
        customNumberFormat = NumberFormat.getInstance(new Locale("en"));
        customNumberFormat.setMinimumFractionDigits(priceDecimalPoints);
        customNumberFormat.setMaximumFractionDigits(priceDecimalPoints);
        customNumberFormat.setGroupingUsed(false);
    }

    private void initTwoDecimalsNumberFormat() {
        twoDecimalsNumberFormat = NumberFormat.getInstance(new Locale("en"));
        twoDecimalsNumberFormat.setMinimumFractionDigits(DEFAULT_PRICE_DECIMAL_POINTS);
        twoDecimalsNumberFormat.setMaximumFractionDigits(DEFAULT_PRICE_DECIMAL_POINTS);
        twoDecimalsNumberFormat.setGroupingUsed(false);
    }

    /**
     * Returns prepared dialog for showing product history
     *
     * @param activity
     * @return
     */
    public static Dialog getPreparedHistorySalesDialog(final Activity activity) {
        Dialog dialog = new Dialog(activity);
        Window window = dialog.getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // Window features must be requested before setContentView, otherwise Android throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.order_product_history_dialog);
        dialog.setTitle(activity.getString(R.string.order_product_history));
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return dialog;
    }

    /**
     * Returns the host part of the link
     * @param host
     * @return
     */
    public static String formatUrl(String host) {
        return host.split("/")[2];
    }

    /**
     * Goes through double, so very large or very precise values lose digits before formatting. A
     * null value throws here. formatValueTwoDecimal returns "" for null, and formatQuantity
     * returns null.
     */
    public String formatPrice(final BigDecimal value) {
        return customNumberFormat.format(value.doubleValue());
    }

    public String formatValueTwoDecimal(final BigDecimal value) {
        if (value == null) {
            return "";
        }
        return twoDecimalsNumberFormat.format(value.doubleValue());
    }

    public String formatQuantity(final BigDecimal value) {
        if (value == null) {
            return null;
        }
        return decimalFormat.format(value);
    }

    public String formatQuantity(final double value) {
        return decimalFormat.format(value);
    }

    /**
     * Round up to next sellStep.
     */
    public static double roundUp(BigDecimal quantity, BigDecimal sellStep) {
        // Check if the quntity alrady matches
        if (quantity.remainder(sellStep, MathContext.DECIMAL128).doubleValue() == 0) {
            return quantity.doubleValue();
        }
        // Quantity 7 and step 3 give a multiplier of (int) 2.33 + 1 = 3 and a result of 9. A
        // quantity that is already a multiple is returned unchanged above. A zero step makes
        // remainder throw ArithmeticException.
        double sellStepMultiplier = (int) (quantity.doubleValue() / sellStep.doubleValue()) + 1;
        return sellStepMultiplier * sellStep.doubleValue();
    }

    /**
     * Round down quantity to previous sellStep.
     */
    public static double roundDown(BigDecimal quantity, BigDecimal sellStep) {
        // Check if the quntity alrady matches
        if (quantity.remainder(sellStep, MathContext.DECIMAL32).doubleValue() == 0) {
            return quantity.doubleValue();
        }

        // Quantity 7 and step 3 give 7 / 3 = 2.333333, truncated to 2, and a result of 6.
        Integer sellStepMultiplier = quantity.divide(sellStep, MathContext.DECIMAL32)
                .setScale(0, RoundingMode.DOWN).intValue();

        return sellStepMultiplier.doubleValue() * sellStep.doubleValue();
    }

    /**
     * Sets scale of qty, rounding away from zero if up is true, towards zero otherwise
     */
    public static BigDecimal round(BigDecimal qty, int precision, boolean up) {
        // With precision 2, 1.231 becomes 1.24 when up and 1.23 otherwise. -1.231 becomes -1.24
        // and -1.23.
        return qty.setScale(precision, up ? BigDecimal.ROUND_UP : BigDecimal.ROUND_DOWN);
    }

    public static boolean isNumeric(final String str) {
        // Expects a non-empty string, since charAt(0) throws on "". A leading sign or dot is
        // rejected here, so "-1" and ".5" return false.
        if (!Character.isDigit(str.charAt(0))) {
            return false;
        }
        try {
            Double.parseDouble(str);
        } catch (NumberFormatException nfe) {
            return false;
        }
        return true;
    }

    public static int generateRandomColor() {
        Random rnd = new Random();
        int red = rnd.nextInt(256);
        int green = rnd.nextInt(256);
        int blue = rnd.nextInt(256);
        return Color.rgb(red, green, blue);
    }

    /**
     * Returns midnight of the same day in the default time zone. The passed Date is not changed.
     */
    public static Date getZeroTimeDate(Date date) {
        Date res = date;
        Calendar calendar = Calendar.getInstance();

        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        res = calendar.getTime();

        return res;
    }

    /**
     * Method gets all view children and set alpha for it
     *
     * @param alpha
     * @param view
     */
    public static void setAlpha(int alpha, View view) {
        // Alpha is applied recursively to descendants, in the 0–255 range that Drawable.setAlpha
        // and withAlpha take.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View child = ((ViewGroup) view).getChildAt(i);
                setAlpha(alpha, child);
                if (((ViewGroup) view).getBackground() != null) {
                    ((ViewGroup) view).getBackground().setAlpha(alpha);
                }
            }
        } else {
            if (view instanceof ImageView) {
                if (((ImageView) view).getDrawable() != null) {
                    ((ImageView) view).getDrawable().setAlpha(alpha);
                }
                if (((ImageView) view).getBackground() != null) {
                    ((ImageView) view).getBackground().setAlpha(alpha);
                }
            } else if (view instanceof TextView) {
                ((TextView) view).setTextColor(((TextView) view).getTextColors().withAlpha(alpha));
                if (((TextView) view).getBackground() != null) {
                    ((TextView) view).getBackground().setAlpha(alpha);
                }
            } else if (view instanceof EditText) {
                ((EditText) view).setTextColor(((EditText) view).getTextColors().withAlpha(alpha));
                if (((EditText) view).getBackground() != null) {
                    ((EditText) view).getBackground().setAlpha(alpha);
                }
            }
        }
    }

    public static BigDecimal getPriceWithVatPercent(final BigDecimal price, final BigDecimal vatPercent) {
        // Adds VAT: price 100 at 21 % gives 100 / 100 * 21 + 100 = 121. A null price or VAT, or
        // VAT of zero or below, returns the price unchanged. The division keeps seven significant
        // digits.
        return price != null && vatPercent != null && vatPercent.compareTo(BigDecimal.ZERO) > 0
                ? ((price.divide(BIG_DECIMAL_100, MathContext.DECIMAL32)).multiply(vatPercent)).add(price) : price;
    }

    public static BigDecimal getPriceWithoutVatPercent(final BigDecimal price, final BigDecimal vatPercent) {
        // Reverse of the above: 121 at 21 % gives 121 / 121 * 100 = 100. The quotient is rounded
        // to seven significant digits.
        return price != null && vatPercent != null && vatPercent.compareTo(BigDecimal.ZERO) > 0
                ? (price.divide(BIG_DECIMAL_100.add(vatPercent), MathContext.DECIMAL32)).multiply(BIG_DECIMAL_100)
                : price;
    }

    /**
     * Hide keyboard if it is shown
     *
     * @param activity
     */
    public static void hideSoftKeyboard(final Activity activity) {
        // With a null activity or no focused view there is nothing to hide.
        if (activity == null) {
            return;
        }
        View view = activity.getCurrentFocus();
        if (view == null) {
            return;
        }
        InputMethodManager inputManager = (InputMethodManager) activity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        try {
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Toggles soft keyboard to show it
     *
     * @param activity
     */
    public static void showSoftKeyborad(Activity activity) {
        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    /**
     * Convert to DP base on the screen density
     *
     * @param pixel
     * @return
     */
    public static int convertToDp(final Activity activity, int pixel) {
        // Get the screen's density scale
        final float scale = activity.getResources().getDisplayMetrics().density;

        // Convert the dps to pixels, based on density scale
        int dp = (int) (pixel * scale + 0.5f);

        // Rounds to nearest by adding 0.5 before truncating: 3 at density 1.5 gives 4.5 + 0.5 = 5.
        return dp;
    }

    /**
     * Returns pixels depending on device's resolution
     *
     * @param context
     * @param dp
     * @return
     */
    public static int convertDpToPixels(final Context context, int dp) {
        Resources r = context.getResources();
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());

        return px;
    }

    /**
     * Deletes accents from characters
     *
     * @param text
     * @return
     */
    public static String deAccent(String text) {
        String nfdForm = Normalizer.normalize(text, Normalizer.Form.NFD);
        Pattern p = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");
        Matcher matcher = p.matcher(nfdForm);
        return matcher.replaceAll("");
    }

    public static int getImageViewWidthInPx(ImageView imageView) {
        ViewGroup.LayoutParams params = imageView.getLayoutParams();
        // Layout params width can be MATCH_PARENT or WRAP_CONTENT, which are negative constants,
        // not pixels. The measured width is used only when the view has no params.
        return params != null ? params.width : imageView.getWidth();
    }

    public static void getImageViewWidth(ImageView imageView, OnImageSizeGotListener listener) {
        getImageViewWidth(imageView, listener, true);
    }

    /**
     * Method waits for imageView pre-draw and notifies listener with measured size once
     * isZeroWidthValid is set and measured width is at least 1.
     * @param imageView
     * @param listener to notify when width value is valid
     * @param isZeroWidthValid must be true for the listener to be notified
     */
    public static void getImageViewWidth(final ImageView imageView, final OnImageSizeGotListener listener, final boolean isZeroWidthValid) {
        // The listener stays registered and runs on every pre-draw until a width of at least 1 is
        // measured. Returning true lets each draw go ahead.
        ViewTreeObserver vto = imageView.getViewTreeObserver();
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                int width = imageView.getMeasuredWidth();
                if (isZeroWidthValid && width >= 1) {
                    imageView.getViewTreeObserver().removeOnPreDrawListener(this);
                    listener.onImageSizeGot(imageView.getMeasuredWidth(), imageView.getMeasuredHeight());
                }
                return true;
            }
        });
    }

    public interface OnImageSizeGotListener {

        void onImageSizeGot(int width, int height);
    }

    public static String[] cropUrls(String[] urls) {
        String[] res = new String[urls.length];
        int count = 0;
        for (String s : urls) {
            res[count] = cropUrl(s);
            count++;
        }
        return res;
    }

    public static String cropUrl(String url) {
        StringBuilder serverUrl = new StringBuilder(url.replaceAll("(https://|https://www\\.|http://|http://www\\.|www\\.)", ""));
        return serverUrl.toString().split("/")[0];
    }

    public static String createUrl(String serverUrl) {
        String url = serverUrl;
        if (!url.contains("http://") && !url.contains("https://")) {
            url = "http://" + url;
        }
        if (url.charAt(url.length() - 1) != '/') {
            url += "/";
        }
        url += "v1/";
        return url;
    }

    /**
     * Wraps every word of the search query into a lookahead. For example
     * "test search" is converted to "^(?=.*test)(?=.*search).*"
     *
     * @param searchQuery
     * @return updated search query
     */
    public static String appendMatchWildcard(String searchQuery) {
        if (TextUtils.isEmpty(searchQuery)) {
            return searchQuery;
        }
        StringBuilder stringBuilder = new StringBuilder();
        String[] parts = TextUtils.split(searchQuery, " ");
        stringBuilder.append("^(?=.*");
        for (String s : parts) {
            stringBuilder.append(s);
            stringBuilder.append(")(?=.*");
        }
        // Removes the last five characters "(?=.*" and keeps the ")" that closes the final
        // lookahead. Words are inserted as regex text, not quoted, so characters such as "." or
        // "(" in the query keep their regex meaning. An empty word from doubled spaces adds a
        // lookahead that matches anything.
        stringBuilder.delete(stringBuilder.length() - 5, stringBuilder.length());
        stringBuilder.append(".*");

        return stringBuilder.toString().trim();
    }

    /**
     * Finds closest combination of arr sum that equals to value
     *
     * @param values
     * @param netQuantity
     * @return - sum of array elements that would be closest equal to
     * netQuantity
     */
    public static double closest(double[] values, double netQuantity) {
        TreeSet<Double> partialSums = new TreeSet<Double>();
        partialSums.add((double) 0);

        double targetSum = 0;
        double goal = netQuantity;
        double closestSumDifference = Double.MAX_VALUE;
        double partialSum = 0;

        while (targetSum < netQuantity) {
            for (int i = 0; i < values.length; ++i) {
                partialSum += values[i];

                double lowerBound = partialSum - goal;
                if (partialSums.first() <= lowerBound) {
                    Double closestFloor = partialSums.floor(lowerBound);
                    double diff = partialSum - closestFloor - goal;
                    if (Math.abs(diff) < Math.abs(closestSumDifference)) {
                        closestSumDifference = diff;
                    }
                }

                if (partialSums.last() >= lowerBound) {
                    Double closestCeil = partialSums.ceiling(lowerBound);
                    double diff = partialSum - closestCeil - goal;
                    if (Math.abs(diff) < Math.abs(closestSumDifference)) {
                        closestSumDifference = diff;
                    }
                }

                partialSums.add(partialSum);
            }

            targetSum = closestSumDifference + goal;
            if (targetSum < netQuantity) {
                goal = goal + 1;
            }
        }
        return targetSum;
    }

    /**
     * Searches descendants depth-first, so a match nested in a child is listed before the child
     * itself. parentView itself is not checked.
     */
    public static ArrayList<View> getViewsById(ViewGroup parentView, int id) {
        ArrayList<View> viewArray = new ArrayList<View>();
        int childCount = parentView.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parentView.getChildAt(i);
            if (child instanceof ViewGroup) {
                viewArray.addAll(getViewsById((ViewGroup) child, id));
            }
            if (child.getId() == id) {
                viewArray.add(child);
            }
        }
        return viewArray;
    }

    /**
     * This method finds the biggest quantity not exceeding :quantity that can be composed
     * from the pack sizes. This is calculated with Unbounded Knapsack algorithm.
     * @param packSizeList
     * @param quantity
     * @return
     */
    public static BigDecimal unboundedKnapsack(List<PackSize> packSizeList, BigDecimal quantity) {
        // Without pack sizes the quantity is returned unchanged.
        if (packSizeList == null || packSizeList.size() == 0) {
            return quantity;
        }
        // Scaling by 1000 turns three decimal places into whole units for the integer knapsack,
        // and intValue drops anything finer. A quantity of 2.5 with a pack size of 0.75 becomes
        // 2500 and 750. The best fit is 2250, which is returned as 2.25. A quantity of 1000
        // already builds a table of about a million ints.
        BigDecimal converter = new BigDecimal(1000);
        int lookForQuantityVal = quantity.multiply(converter).intValue();
        int[] quantityArray = new int[packSizeList.size()];
        int position = 0;
        for (PackSize packSize : packSizeList) {
            quantityArray[position] = packSize.getPackSize().multiply(converter).intValue();
            position++;
        }
        int bestQuantity = unboundedKnapsack(quantityArray, lookForQuantityVal);
        BigDecimal resultQuantity = new BigDecimal(bestQuantity).divide(converter, MathContext.DECIMAL32);
        return resultQuantity;
    }

    /**
     * Finds the biggest sum not exceeding w composed of weights from n
     * @param n
     * @param w
     * @return
     */
    public static int unboundedKnapsack(int[] n, int w) {
        int W = w;

        // The table has w + 1 entries, so memory and time grow with w itself. w is expected to be
        // zero or more.
        int[] mostValuableBasket = new int[W + 1];
        mostValuableBasket[0] = 0;
        int maxSum = 0;

        // maxSum is never reset between sizes, so each entry holds the best sum not exceeding i,
        // not only sums that hit i exactly. For weights {3, 5} and w 7 the table is
        // 0,0,0,3,3,5,6,6 and the result is 6.
        for (int i = 1; i < mostValuableBasket.length; i++) {
            for (int weight : n) {
                /** Assume no fractional amount of weight **/
                if (i >= weight) {
                    maxSum = Math.max(mostValuableBasket[i - weight] + weight, maxSum);
                }
            }
            mostValuableBasket[i] = maxSum;
        }
        return mostValuableBasket[W];
    }

    /**
     * Finds first key by value in HashMap
     * @param map
     * @param value
     * @param <T>
     * @param <E>
     * @return
     */
    public static <T, E> T getKeyByValue(Map<T, E> map, E value) {
        // Linear scan, where "first" follows the map's iteration order; for a HashMap that is not
        // insertion order. A null value throws NullPointerException.
        for (Map.Entry<T, E> entry : map.entrySet()) {
            if (value.equals(entry.getValue())) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Converts stream to string
     * @param is
     * @return
     */
    public static String convertStreamToString(InputStream is) {
        // "\\A" matches only at the start of input, so the whole stream is one token. An empty
        // stream gives "".
        Scanner scanner = new Scanner(is).useDelimiter("\\A");
        return scanner.hasNext() ? scanner.next() : "";
    }

    /**
     * Normalizes string number to be able to parse correctly to float by removing extra commas,
     * dots and correctly switching dot to comma and vice versa
     * @param stringNumber
     * @return
     */
    public static String normalizeStringNumberForFloat(String stringNumber) {
        // One separator kind alone is read as the decimal point: "1,5" becomes "1.5", and "1,234"
        // becomes "1.234". With both kinds, the one that comes last is the decimal point, so
        // "1.234,56" and "1,234.56" both become "1234.56". A repeated separator is read as
        // grouping and dropped: "1.234.567" becomes "1234567".
        if (stringNumber.contains(",") || stringNumber.contains(".")) {
            // Strip all comas or dots if any which come first
            if (stringNumber.indexOf(".") > stringNumber.indexOf(",")) {
                stringNumber = stringNumber.replace(",", ""); // This case number with dot
                // Check if there are several dots
                if (stringNumber.indexOf(".") != stringNumber.lastIndexOf(".")) {
                    return stringNumber.replace(".", "");
                }
                return stringNumber;
            } else {
                stringNumber = stringNumber.replace(".", ""); // This case number with comma
                // Check if there are several commas
                if (stringNumber.indexOf(",") != stringNumber.lastIndexOf(",")) {
                    return stringNumber.replace(",", "");
                }
                return stringNumber.replace(",", ".");
            }
        }
        return stringNumber;
    }

    /**
     * This method converts dp unit to equivalent pixels, depending on device
     * density.
     *
     * @param dp      A value in dp (density independent pixels) unit. Which we need to
     *                convert into pixels
     * @param context Context to get resources and device specific display metrics
     * @return A float value to represent px equivalent to dp depending on
     * device density
     */
    @Deprecated
    public static float convertDpToPixel(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // densityDpi / 160 is the scale, so at 480 dpi 10 dp becomes 30 px.
        float px = dp * ((float) metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
        return px;
    }

    /**
     * This method converts scale independent pixels to device specific
     * pixels.
     *
     * @param sp       A value in sp (Scale independent pixels) unit. Which we need to
     *                 convert into pixels
     * @param context  Context to get resources and device specific display metrics
     * @return A float value to represent px equivalent to sp value
     */
    public static float convertSpToPixels(float sp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // scaledDensity includes the user's font size setting, so the same sp value gives more
        // pixels with larger system fonts.
        return sp * metrics.scaledDensity;
    }

    /**
     * This method converts device specific pixels to density independent
     * pixels.
     *
     * @param px       A value in px (pixels) unit. Which we need to convert into db
     * @param context  Context to get resources and device specific display metrics
     * @return A float value to represent dp equivalent to px value
     */
    public static float convertPixelsToDp(float px, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Inverse of convertDpToPixel: at 480 dpi, 30 px becomes 10 dp.
        float dp = px / ((float) metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
        return dp;
    }

    /**
     * This method merges two arrays to one array. Note that array must have the same types
     * @param a
     * @param b
     * @param <T>
     * @return merged array
     */
    public static <T> T[] twoArraysToOne(T[] a, T[] b) {
        int aLen = a.length;
        int bLen = b.length;

        @SuppressWarnings("unchecked")
        T[] c = (T[]) Array.newInstance(a.getClass().getComponentType(), aLen + bLen);
        System.arraycopy(a, 0, c, 0, aLen);
        System.arraycopy(b, 0, c, aLen, bLen);

        return c;
    }

    public static <T> void initList(List<T> list) {
        if (list == null) {
            list = new ArrayList<>();
        }
    }

    /**
     * Returns version name of the application
     *
     * @param context
     * @return
     */
    public static String getAppVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns version code of the application
     *
     * @param context
     * @return
     */
    public static int getAppVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Gets current device display metrics
     *
     * @param activity
     * @return current display metrics
     */
    public static DisplayMetrics getDisplayMetrics(Activity activity) {
        DisplayMetrics disMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(disMetrics);
        return disMetrics;
    }

    /**
     * Returns screen width in device-independent pixels (dp).
     * @param activity
     * @return width in dp
     */
    public static float getScreenWidthInDp(Activity activity) {
        DisplayMetrics metrics = getDisplayMetrics(activity);

        // 1080 px at density 3.0 is 360 dp.
        return metrics.widthPixels / metrics.density;
    }

    /**
     * @param activity
     * @param c
     * @return true - if more, false - if less
     */
    public static boolean isDisplayDensityBiggerThan(Activity activity, int c) {
        DisplayMetrics metrics = getDisplayMetrics(activity);

        // Density is a float scale, so with c = 1 a density of 1.5 counts as bigger.
        return metrics.density > c;
    }


    /**
     * Removes view from its parent
     *
     * @param v
     */
    public static void removeViewFromParent(final View v) {
        if (v == null) {
            return;
        }
        ViewGroup vg = (ViewGroup) v.getParent();
        if (vg != null) {
            vg.removeView(v);
        }
    }

    public static void copyDbFileToExternalSDMemory() {
        try {
            File sd = Environment.getExternalStorageDirectory();
            File data = Environment.getDataDirectory();

            // Does nothing when external storage is not writable or the database file is missing.
            // Any failure is only printed, and an existing backup is overwritten.
            if (sd.canWrite()) {
                String currentDBPath = "//data//net.jalraro.eorder2//databases//data";
                String backupDBPath = "backupedEorderDb2";
                File currentDB = new File(data, currentDBPath);
                File backupDB = new File(sd, backupDBPath);

                if (currentDB.exists()) {
                    try (FileChannel src = new FileInputStream(currentDB).getChannel();
                         FileChannel dst = new FileOutputStream(backupDB).getChannel()) {
                        dst.transferFrom(src, 0, src.size());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void copyFileToExternalSDMemory(String path) {
        try {
            File sd = Environment.getExternalStorageDirectory();
            if (sd.canWrite()) {
                File currentFile = new File(path);
                File backupFile = new File(sd, currentFile.getName());

                if (currentFile.exists()) {
                    try (FileChannel src = new FileInputStream(currentFile).getChannel();
                         FileChannel dst = new FileOutputStream(backupFile).getChannel()) {
                        dst.transferFrom(src, 0, src.size());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The given stream is closed along with dest, and an existing dest file is overwritten.
     */
    public static void copyFileUsingStream(InputStream is, File dest) throws IOException {
        try (InputStream input = is; OutputStream os = new FileOutputStream(dest)) {
            byte[] buffer = new byte[1024];
            int length;
            while ((length = input.read(buffer)) > 0) {
                os.write(buffer, 0, length);
            }
        }
    }

    public static void copyFileUsingStream(File source, File dest) throws IOException {
        try (InputStream is = new FileInputStream(source); OutputStream os = new FileOutputStream(dest)) {
            byte[] buffer = new byte[1024];
            int length;
            while ((length = is.read(buffer)) > 0) {
                os.write(buffer, 0, length);
            }
        }
    }

    public static Uri provideUriForFile(Context context, File file) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return Uri.fromFile(file);
        }
        return FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
    }

    /**
     * null and "" count as equal here.
     */
    public static boolean isStringsEquealsIgnoreEmpty(String string1, String string2) {
        if (isStringEmpty(string1) && isStringEmpty(string2)) {
            return true;
        } else if (isAnyStringsEmpty(string1, string2)) {
            return false;
        }
        return string1 != null && string1.equals(string2);
    }

    /**
     * Two nulls are equal; a single null is not.
     */
    public static boolean isStringsEqual(String string1, String string2) {
        if (string1 == null && string2 != null) {
            return false;
        } else if (string2 != null && string1 == null) {
            return false;
        } else if (string2 == null && string1 == null) {
            return true;
        } else {
            return string1.equals(string2);
        }
    }

    public static boolean isStringEmpty(String string) {
        return string == null || string.isEmpty();
    }

    public static boolean isAnyStringsEmpty(String... strings) {
        for (String string : strings) {
            if (isStringEmpty(string)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isStringBuilderEmpty(StringBuilder stringBuilder) {
        return stringBuilder == null || stringBuilder.length() == 0;
    }

    public static boolean isCollectionEmpty(final Collection<?> c) {
        return c == null || c.isEmpty();
    }

    /**
     * Checks if :c1 collection contains any items of :c2 collection
     * @param c1
     * @param c2
     * @return
     */
    public static <T> boolean isCollectionContainsAny(final Collection<T> c1, final Collection<T> c2) {
        // Null or empty collections never share items.
        if (isCollectionEmpty(c1) || isCollectionEmpty(c2)) {
            return false;
        }
        for (T item : c2) {
            if (c1.contains(item)) {
                return true;
            }
        }
        return false;
    }

    public static <T> boolean isArrayEmpty(T[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isAllCollectionsEmpty(final Collection<?>... collections) {
        // No collections at all counts as all empty.
        if (collections == null || collections.length == 0) {
            return true;
        }
        for (Collection<?> collection : collections) {
            if (!isCollectionEmpty(collection)) {
                return false;
            }
        }
        return true;
    }

    public static boolean isMapEmpty(final Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    /**
     * For each key whose value differs, returns the value from map2, and a key only in map1 maps
     * to null. {a=1, b=2} against {b=3, c=4} gives {a=null, b=3, c=4}. A key that is null in both
     * is not reported.
     */
    public static Map<String, Object> getMapDifferences(Map<String, Object> map1, Map<String, Object> map2) {
        // Create a HashSet containing all the keys in map1 and map2 (without duplications)
        Set<String> allKeys = new HashSet<>(map1.keySet());
        allKeys.addAll(map2.keySet());

        // Iterate over all the keys and compare the values
        Map<String, Object> displacedValues = new HashMap<>();

        for (String key : allKeys) {
            Object v1 = map1.get(key);
            Object v2 = map2.get(key);

            if (v1 == null && v2 != null || v1 != null && v2 == null) {
                displacedValues.put(key, v2);
            }

            if (v1 != null && v2 != null) {
                if (!v1.equals(v2)) {
                    displacedValues.put(key, v2);
                }
            }
        }

        return displacedValues;
    }

    /**
     * MATCH_DEFAULT_ONLY limits results to activities that accept CATEGORY_DEFAULT, the ones
     * startActivity can pick for an implicit intent.
     */
    public static boolean isIntentAvailable(final Context context, final Intent intent) {
        final PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> list =
                packageManager.queryIntentActivities(intent,
                        PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    /**
     * Check if bigDecimal not null and more than 0.
     *
     * @param value
     * @return
     */
    public static boolean isBigDecimalMoreThan0(BigDecimal value) {
        return value != null && value.compareTo(BigDecimal.ZERO) > 0;
    }

    /**
     * Generate a value suitable for use in {@link View#setId(int)}. This value will not collide with ID values generated at
     * build time by aapt for R.id.
     *
     * @return a generated ID value
     */
    public static int generateViewId() {
        // Compare-and-set loop: if another thread moves the counter between get and set, the swap
        // fails and the loop retries, so no two callers get the same id. The value before the
        // increment is returned, so the first call returns 1.
        while (true) {
            final int result = sNextGeneratedId.get();
            // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
            if (sNextGeneratedId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }

    /**
     * Close soft keyboard if it is open and focused view is this
     *
     * @param activity
     * @param editTextView
     */
    public static void clearFocusAndCloseSoftKeyboard(Activity activity, View editTextView) {
        View editText = activity.getCurrentFocus();
        if (editText != null && editText.equals(editTextView)) {
            editText.clearFocus();
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    /**
     * Close soft keyboard if it is open and focused view
     *
     * @param activity
     */
    public static void clearFocusAndCloseSoftKeyboard(Activity activity) {
        View editText = activity.getCurrentFocus();
        if (editText != null) {
            editText.clearFocus();
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    /**
     * Checks if Internet connection available
     *
     * @param context
     * @return
     */
    public static boolean isInternetConnectionAvailable(final Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null &&
                activeNetwork.isConnected();
    }

    public static String cropPathFromFullPath(String fullPath) {
        // Needs at least one separator: "/a/b.txt" gives "/a". Without one, lastIndexOf returns -1
        // and substring throws.
        return fullPath.substring(0, fullPath.lastIndexOf(File.separator));
    }

    /**
     * Children are deleted first because File.delete only removes empty directories. A plain file
     * is deleted directly.
     */
    public static void deleteFolder(File folderFile) {
        if (folderFile.isDirectory()) {
            for (File c : folderFile.listFiles())
                deleteFolder(c);
        }
        folderFile.delete();
    }

    /**
     * Checks if GPS feature is available on device
     *
     * @param context
     * @return
     */
    public static boolean isGpsAvailable(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
    }

    /**
     * Checks if GPS module is enabled or disabled
     *
     * @param context
     * @return
     */
    public static boolean isGpsEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public static boolean isScreenOn(Context context) {
        PowerManager dm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return dm.isScreenOn();
    }

    /**
     * Returns true if email is typed correctly
     * @param email
     * @return
     */
    public static boolean isEmail(String email) {
        // Null or empty returns false before the pattern is used.
        if (Utils.isStringEmpty(email)) {
            return false;
        }
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Returns url of image best suit for width.
     *
     * @param originalUrl
     * @param width
     * @return
     */
    public static String extractImageUrl(String originalUrl, final int width) {
        // With "img__w-100-200-400__.jpg" and width 150, the first listed width not below 150 is
        // 200. The whole marker is replaced, giving "imgw200.jpg". Widths are taken in the listed
        // order, so they are expected ascending. When none reaches the requested width, the URL is
        // returned as is.
        Matcher matcher = PATTERN.matcher(originalUrl);
        String newUrl = originalUrl;
        if (matcher.find()) {
            String versions = matcher.group(1);
            String[] widthsStrings = versions.split("-");
            int w = 0;
            for (String wStr : widthsStrings) {
                w = Integer.parseInt(wStr);
                if (w >= width) {
                    break;
                }
            }
            if (w >= width && w > 0) {
                newUrl = matcher.replaceFirst("w" + w);
            }
        }
        MLog.d(LOG_TAG, "oridinalUrl: " + originalUrl + " width: " + width + " newUrl: " + newUrl);

        return newUrl;
    }

    /**
     * The collection must be non-empty. An empty list throws IndexOutOfBoundsException, and other
     * empty collections throw NoSuchElementException.
     */
    public static <T> T getFirstItemFromCollection(Collection<T> collection) {
        return collection instanceof List ?
                ((List<T>) collection).get(0) :
                collection.iterator().next();
    }

    /**
     * Starts at 0, so the first call returns 1. Values are unique within one process.
     */
    public static long getLongCounter() {
        return INCREMENTER.incrementAndGet();
    }

    public static String md5Encode(String str) {
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("MD5");
            digest.reset();
            byte[] data = str.getBytes(Charset.forName("UTF-8"));
            digest.update(data);
            byte[] bytes = digest.digest();
            BigInteger bigInt = new BigInteger(1, bytes);
            String hash = bigInt.toString(16);
            // BigInteger drops leading zero digits, so a digest whose first byte is below 0x10
            // prints fewer than 32 hex digits. Padding restores the fixed width.
            while (hash.length() < 32) {
                hash = "0" + hash;
            }
            return hash;
        } catch (NoSuchAlgorithmException e) {
            CrashReporter.sendException(e);
            return null;
        }
    }

    /**
     * Precedence is the configured app language, then the user's login language, then "en".
     */
    public static String getCorrectLanguage(SalesApplication application) {
        String languageCode = application.getLogInPreferences().getUserLanguage();
        String appLanguage = application.getConfigurationPreferences().getLanguageCode();
        if (!isStringEmpty(appLanguage)) {
            languageCode = appLanguage;
        } else if (isStringEmpty(languageCode)) {
            languageCode = "en";
        }
        return languageCode;
    }

    /**
     * Prints stack trace to string
     * @param throwable
     * @return
     */
    public static String getStackTrace(final Throwable throwable) {
        final StringWriter sw = new StringWriter();
        final PrintWriter pw = new PrintWriter(sw);
        throwable.printStackTrace(pw);
        return sw.toString();
    }

    /**
     * Formats and shows throwable exception to user
     * @param context
     * @param e
     */
    public static void showOopsErrorMessage(Context context, Throwable e) {
        // A null throwable shows nothing.
        if (e == null) {
            return;
        }

        String message;
        if (e instanceof DocumentRecreationException) {
            message = context.getString(R.string.document_cannot_be_displayed)
                    + ": "
                    + context.getString(R.string.client_no_longer_exists);
        } else {
            message = context.getString(R.string.error_oops_message_try_to_sync)
                    + ": " + e.getMessage();
        }

        Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
        toast.show();

        MLog.w("Utils", message);
    }

    /**
     * Constructs and returns relative price string
     * e.g. 1-8: <sellPrice> [<sellPrice>] [<sellPrice> (with VAT)] <amountText>
     * 1-10: <sellPrice> [<sellPrice>] (<relamountText>)
     * @param context
     * @param sellPrice price of pack size
     * @param goalPrice goal price of one pack size
     * @param vatPercent
     * @param packSize size of the pack to calculate relative price for
     * @param amountText amount text
     * @param numberFormat
     * @return
     */
    public static SpannableString buildRelativePriceString(Context context,
                                                 BigDecimal sellPrice,
                                                 BigDecimal goalPrice,
                                                 BigDecimal vatPercent,
                                                 BigDecimal packSize,
                                                 String amountText,
                                                 NumberFormat numberFormat) {
        // A null or zero pack size returns null, which also avoids dividing by zero below.
        // sellPrice and goalPrice must be non-null.
        if (packSize == null || packSize.compareTo(BigDecimal.ZERO) == 0) {
            return null;
        }
        String prefixString = context.getString(R.string.relative_price) + ":";
        String sellPriceString = numberFormat.format(sellPrice.divide(packSize, MathContext.DECIMAL32));
        BigDecimal relativeGoalPrice = goalPrice.divide(packSize, MathContext.DECIMAL32);
        String goalPriceString = numberFormat.format(relativeGoalPrice);
        String goalPriceWithVatString;
        if (vatPercent != null && vatPercent.compareTo(BigDecimal.ZERO) > 0) {
            BigDecimal goalPriceWithVat = getPriceWithVatPercent(relativeGoalPrice, vatPercent);
            goalPriceWithVatString = "[" + numberFormat.format(goalPriceWithVat) + "]";
        } else {
            goalPriceWithVatString = "";
        }

        // These lengths are the start offsets of parts of resString, used by the spans below. Take
        // a sell price of 10, goal price 8, pack size 4 and 20 % VAT with a two-decimal format.
        // The parts are then "2.50", "2.00" and "[2.40]".
        String resString = "";
        int sellPricePrefixLength;
        int vatGoalPricePrefixLength = 0;
        int amountTextPrefixLength = 0;
        resString += prefixString;
        resString += " " + sellPriceString;
        sellPricePrefixLength = prefixString.length() + 1;
        // Prices are compared after formatting. Values that differ only beyond the shown decimals
        // count as equal, and the goal price is then not repeated.
        if (!sellPriceString.equals(goalPriceString)) {
            resString += " " + goalPriceString;
        }
        if (!StringUtils.isEmpty(goalPriceWithVatString)) {
            resString += " " + goalPriceWithVatString;
            vatGoalPricePrefixLength = resString.length() - goalPriceWithVatString.length();
        }
        if (!StringUtils.isEmpty(amountText)) {
            resString += " " + amountText;
            // Points at the space before amountText, so the size span below stops before the
            // amount text.
            amountTextPrefixLength = resString.length() - amountText.length() - 1;
        }
        // When there is no amount text, the size span ends at length - 1, just before this
        // trailing space.
        resString += " ";

        SpannableString spannableString = new SpannableString(resString);
        spannableString.setSpan(new ForegroundColorSpan(Color.BLACK),
                                sellPricePrefixLength,
                                sellPricePrefixLength + sellPriceString.length(),
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Sell price is struck through when it differs from the goal price
        if (!sellPriceString.equals(goalPriceString)) {
            spannableString.setSpan(TextViewUtils.STRIKE_THROUGH_SPLAN,
                                    sellPricePrefixLength,
                                    sellPricePrefixLength + sellPriceString.length(),
                                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (!StringUtils.isEmpty(goalPriceWithVatString)) {
            spannableString.setSpan(TextViewUtils.STYLED_SPAN_ITALIC,
                                    vatGoalPricePrefixLength,
                                    vatGoalPricePrefixLength + goalPriceWithVatString.length(),
                                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // Sets 12 dip (true selects device-independent pixels) from the first price up to the
        // amount text. Without amount text it runs to the end, leaving out the trailing space.
        spannableString.setSpan(new AbsoluteSizeSpan(12, true),
                                prefixString.length() + 1,
                                amountTextPrefixLength == 0 ? resString.length() - 1 : amountTextPrefixLength,
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return spannableString;
    }

}
