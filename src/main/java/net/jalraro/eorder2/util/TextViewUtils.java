/*
 * Builds styled price lines for Android TextViews. Each method joins formatted numbers and fixed
 * separators into one string, then attaches spans at offsets computed from the lengths of those
 * pieces. Most price methods follow the same order: default the NumberFormat, decide from the
 * inputs whether a promotion part and/or a VAT part is shown, format each piece, pick one of up to
 * four layouts, then set the spans. The span objects are shared static instances reused by every
 * call. Changing any separator literal means changing the matching offset arithmetic.
 */
package net.jalraro.eorder2.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.widget.TextView;

import java.math.BigDecimal;
import java.text.NumberFormat;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.helper.CalculationUtils;

public class TextViewUtils {

    /**
     * The second argument true makes the size 10 dip rather than 10 pixels.
     */
    public static final AbsoluteSizeSpan ABSOLUTE_SIZE_SPAN = new AbsoluteSizeSpan(10, true);
    public static final CharacterStyle STRIKE_THROUGH_SPLAN = new StrikethroughSpan();
    public static final CharacterStyle STYLED_SPAN_ITALIC = new StyleSpan(Typeface.ITALIC);
    public static final CharacterStyle STYLED_SPAN_BOLD = new StyleSpan(Typeface.BOLD);
    public static final CharacterStyle FOREGROUND_COLOR_SPAN_GRAY = new ForegroundColorSpan(Color.GRAY);

    /**
     * Shows val with its last N characters shrunk to 10 dip, where N is the length of the tax_vat
     * string. val must be at least N characters long or the span start goes negative. The shrunk
     * tail lines up with the label only when val ends with it.
     */
    public static void addResizedVatText(Context context, TextView textView, String val) {
        String vatLabel = context.getString(R.string.tax_vat);
        // BufferType.SPANNABLE makes getText() return a Spannable, so the cast on the next line
        // holds.
        textView.setText(val, TextView.BufferType.SPANNABLE);
        ((Spannable) textView.getText()).setSpan(ABSOLUTE_SIZE_SPAN, val.length() - vatLabel.length(), val.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * textView.length() is read after setText, so the strikethrough covers exactly the characters
     * of val.
     */
    public static void strikeText(TextView textView, String val) {
        textView.setText(val, TextView.BufferType.SPANNABLE);
        ((Spannable) textView.getText()).setSpan(STRIKE_THROUGH_SPLAN, 0, textView.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Renders a line item as "base [special] [vat] x quantity = sum". A promotion is any price
     * that differs from basePrice, and VAT is shown only for a positive vatPercent. The base price
     * is struck through when there is a promotion, the bracketed VAT price is gray italic and the
     * quantity is bold. The sum is formatted through formatValueTwoDecimal, not through
     * numberFormat.
     */
    public static final void setSumTextWithPvmForView(TextView sumTextView, BigDecimal basePrice, BigDecimal price, BigDecimal quantity, BigDecimal vatPercent, BigDecimal sum, NumberFormat numberFormat) {
        if (numberFormat == null) {
            numberFormat = Utils.getInstance().getTwoDecimalsNumberFormat();
        }
        if (basePrice == null) {
            // A null basePrice counts as zero, so any non-null nonzero price is then treated as a
            // promotion and shown after a struck-through zero.
            basePrice = new BigDecimal(0);
        }
        boolean isPromotion = price != null && price.compareTo(basePrice) != 0;
        boolean isVatVisible = vatPercent != null && vatPercent.compareTo(BigDecimal.ZERO) > 0;
        String basePriceString = numberFormat.format(basePrice.doubleValue());
        String specialPriceString = null;
        String vatPriceString = null;
        if (isPromotion) {
            specialPriceString = numberFormat.format(price.doubleValue());
        }
        // VAT is computed on the price actually charged: the promotional price when there is one,
        // otherwise the base price.
        if (isVatVisible) {
            if (isPromotion) {
                vatPriceString = numberFormat.format(Utils.getPriceWithVatPercent(price, vatPercent).doubleValue());
            } else {
                vatPriceString = numberFormat.format(Utils.getPriceWithVatPercent(basePrice, vatPercent));
            }
        }
        String quantityString = Utils.getInstance().formatQuantity(quantity);
        String sumString = Utils.getInstance().formatValueTwoDecimal(sum);
        SpannableString spannableString;
        if (isPromotion) {
            if (isVatVisible) {
                String concatStr = basePriceString + " " + specialPriceString + " [" + vatPriceString + "] x " + quantityString + " = " + sumString;
                spannableString = new SpannableString(concatStr);
                int baseTextLength = basePriceString.length();
                spannableString.setSpan(STRIKE_THROUGH_SPLAN, 0, baseTextLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                // The offset skips the base price, a space, the special price and another space,
                // landing on '['. With "10.00" (5 chars), "8.00" (4) and a 4-char VAT string,
                // spanStart = 5+1+4+1 = 11 and spanEnd = 11+4+2 = 17, just past ']'.
                int spanStart = baseTextLength + 1 + specialPriceString.length() + 1;
                int spanEnd = spanStart + vatPriceString.length() + 2;
                spannableString.setSpan(STYLED_SPAN_ITALIC, spanStart, spanEnd, 0);
                spannableString.setSpan(FOREGROUND_COLOR_SPAN_GRAY, spanStart, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // spanEnd sits on the space after ']', and +3 skips " x " to reach the quantity.
                // In the example above the quantity starts at index 20.
                spanStart = spanEnd + 3;
                spanEnd = spanStart + quantityString.length();
                spannableString.setSpan(STYLED_SPAN_BOLD, spanStart, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                String concatStr = basePriceString + " " + specialPriceString + " x " + quantityString + " = " + sumString;
                spannableString = new SpannableString(concatStr);
                spannableString.setSpan(STRIKE_THROUGH_SPLAN, 0, basePriceString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // The 1 is the space after the base price and the 3 is " x " after the special
                // price, so start is the first quantity character.
                int start = (basePriceString.length() + 1) + (specialPriceString.length() + 3);
                int end = start + quantityString.length();
                spannableString.setSpan(STYLED_SPAN_BOLD, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        } else {
            if (isVatVisible) {
                String concatStr = basePriceString + " [" + vatPriceString + "] x " + quantityString + " = " + sumString;
                spannableString = new SpannableString(concatStr);

                // There is no strikethrough here; '[' sits right after the base price and its
                // following space.
                int spanStart = basePriceString.length() + 1;
                int spanEnd = spanStart + vatPriceString.length() + 2;
                spannableString.setSpan(STYLED_SPAN_ITALIC, spanStart, spanEnd, 0);
                spannableString.setSpan(FOREGROUND_COLOR_SPAN_GRAY, spanStart, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spanStart = spanEnd + 3;
                spanEnd = spanStart + quantityString.length();
                spannableString.setSpan(STYLED_SPAN_BOLD, spanStart, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                String concatStr = basePriceString + " x " + quantityString + " = " + sumString;
                // The 3 skips " x " after the base price.
                int start = basePriceString.length() + 3;
                int end = start + quantityString.length();
                spannableString = new SpannableString(concatStr);
                spannableString.setSpan(STYLED_SPAN_BOLD, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        sumTextView.setText(spannableString, TextView.BufferType.SPANNABLE);
    }

    /**
     * This is an instance method, unlike the rest, so it needs a TextViewUtils object.
     * TextUtils.join places delim between the string forms of the arguments.
     */
    public String join(String delim, String... args) {
        return TextUtils.join(delim, args);
    }

    /**
     * Uses the R.string.price text as the prefix and delegates.
     */
    public static void setPriceWithVatPrice(Context context, TextView textViewPriceAndVatPrice, BigDecimal price, BigDecimal vatPrice, NumberFormat numberFormat) {
        setPriceWithVatPriceAndPrefix(textViewPriceAndVatPrice, context.getString(R.string.price), price, vatPrice, numberFormat);
    }

    /**
     * Produces "prefix: price [vatPrice] " with the bracketed part gray italic, or just "prefix:
     * price" when vatPrice is null or not positive. price is formatted unconditionally, so it must
     * be non-null.
     */
    public static void setPriceWithVatPriceAndPrefix(TextView textViewPriceAndVatPrice, String prefix, BigDecimal price, BigDecimal vatPrice, NumberFormat numberFormat) {
        if (numberFormat == null) {
            numberFormat = Utils.getInstance().getTwoDecimalsNumberFormat();
        }
        boolean isVatVisible = vatPrice != null && vatPrice.compareTo(BigDecimal.ZERO) > 0;
        String priceString = numberFormat.format(price.doubleValue());
        SpannableString priceAndVatPriceSpannable;

        if (isVatVisible) {
            String vatPriceString = numberFormat.format(Utils.getPriceWithVatPercent(price, vatPrice).doubleValue());
            priceAndVatPriceSpannable = new SpannableString(prefix + ": " + priceString + " [" + vatPriceString + "] ");

            // ": " adds 2, so spanStart lands on the space before '[', and +3 makes the span cover
            // " [vat]". For example, prefix "Price" and price "10.00" give spanStart 12, the space
            // after "10.00".
            int spanStart = prefix.length() + priceString.length() + 2;
            int spanEnd = spanStart + vatPriceString.length() + 3;
            priceAndVatPriceSpannable.setSpan(STYLED_SPAN_ITALIC, spanStart, spanEnd, 0);
            priceAndVatPriceSpannable.setSpan(FOREGROUND_COLOR_SPAN_GRAY, spanStart, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            priceAndVatPriceSpannable = new SpannableString(prefix + ": " + priceString);
        }
        textViewPriceAndVatPrice.setText(priceAndVatPriceSpannable);
    }

    /**
     * Shows "prefix" + old price + " " + new price + " (percent%)", with the old price struck
     * through and the percentage part gray. There is no separator after the prefix. The new price
     * comes from CalculationUtils.getNewPriceWithDiscount. price and percent must be non-null.
     */
    public static void setPriceWithDiscountAndPercentWithPrefix(TextView textViewPriceAndVatPrice, String prefix, BigDecimal price, BigDecimal percent, NumberFormat numberFormat) {
        if (numberFormat == null) {
            numberFormat = Utils.getInstance().getTwoDecimalsNumberFormat();
        }
        String priceString = numberFormat.format(price.doubleValue());
        String newPriceString = numberFormat.format(CalculationUtils.getNewPriceWithDiscount(price, percent).doubleValue());
        // The percent is rounded to a whole number half-even, so 12.5 gives " (12%)" and 13.5
        // gives " (14%)".
        String percentString = " (" + percent.setScale(0, BigDecimal.ROUND_HALF_EVEN).toString() + "%)";
        // The prefix is normalised so the offset arithmetic below can call prefix.length().
        if (StringUtils.isEmpty(prefix)) {
            prefix = "";
        }
        SpannableString priceAndVatPriceSpannable = new SpannableString(prefix + priceString + " " + newPriceString + percentString);
        priceAndVatPriceSpannable.setSpan(STRIKE_THROUGH_SPLAN, prefix.length(), prefix.length() + priceString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The gray span starts right after the new price, so it covers the leading space and the
        // whole " (N%)" part.
        priceAndVatPriceSpannable.setSpan(FOREGROUND_COLOR_SPAN_GRAY, prefix.length() + priceString.length() + 1 + newPriceString.length(), prefix.length() + priceString.length() + 1 + newPriceString.length() + percentString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textViewPriceAndVatPrice.setText(priceAndVatPriceSpannable);
    }

    /**
     * Works like setPriceWithVatPriceAndPrefix, but with an optional special price. A specialPrice
     * that differs from price strikes price through and follows it, and VAT is computed on
     * whichever price applies. The prefix is followed by a single space, not ": ".
     */
    public static void setPriceSpecialPriceWithVatPriceAndPrefix(TextView textViewPriceAndVatPrice, String prefix, BigDecimal price, BigDecimal specialPrice, BigDecimal vatPrice, NumberFormat numberFormat) {
        if (numberFormat == null) {
            numberFormat = Utils.getInstance().getTwoDecimalsNumberFormat();
        }
        // price must be non-null, because compareTo and the formatting below both dereference it.
        boolean isPromotion = specialPrice != null && specialPrice.compareTo(price) != 0;
        boolean isVatVisible = vatPrice != null && vatPrice.compareTo(BigDecimal.ZERO) > 0;
        if (prefix == null) {
            prefix = "";
        }
        String priceString = numberFormat.format(price.doubleValue());
        String specialPriceString = null;
        String vatPriceString = null;
        if (isPromotion) {
            specialPriceString = numberFormat.format(specialPrice.doubleValue());
        }
        if (isVatVisible) {
            if (isPromotion) {
                vatPriceString = numberFormat.format(Utils.getPriceWithVatPercent(specialPrice, vatPrice).doubleValue());
            } else {
                vatPriceString = numberFormat.format(Utils.getPriceWithVatPercent(price, vatPrice).doubleValue());
            }
        }
        SpannableString priceAndVatPriceSpannable;
        if (isPromotion) {
            if (isVatVisible) {
                priceAndVatPriceSpannable = new SpannableString(prefix + " " + priceString + " " + specialPriceString + " [" + vatPriceString + "] ");

                // The +1 skips the space after the prefix, so the strikethrough covers only
                // priceString.
                int spanStart = prefix.length() + 1;
                int spanEnd = spanStart + priceString.length();
                priceAndVatPriceSpannable.setSpan(STRIKE_THROUGH_SPLAN, spanStart, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // From the space after the price, +special+2 steps over the two spaces and the
                // special price to land on '['. spanEnd then covers "[vat]".
                spanStart = spanEnd + specialPriceString.length() + 2;
                spanEnd = spanStart + vatPriceString.length() + 2;
                priceAndVatPriceSpannable.setSpan(STYLED_SPAN_ITALIC, spanStart, spanEnd, 0);
                priceAndVatPriceSpannable.setSpan(FOREGROUND_COLOR_SPAN_GRAY, spanStart, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                priceAndVatPriceSpannable = new SpannableString(prefix + " " + priceString + " " + specialPriceString);

                int spanStart = prefix.length() + 1;
                int spanEnd = spanStart + priceString.length();
                priceAndVatPriceSpannable.setSpan(STRIKE_THROUGH_SPLAN, spanStart, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        } else {
            if (isVatVisible) {
                priceAndVatPriceSpannable = new SpannableString(prefix + " " + priceString + " [" + vatPriceString + "] ");

                // Prefix, space, price and space give the +2, which lands on '['. The span covers
                // "[vat]" but not the trailing space.
                int spanStart = prefix.length() + priceString.length() + 2;
                int spanEnd = spanStart + vatPriceString.length() + 2;
                priceAndVatPriceSpannable.setSpan(STYLED_SPAN_ITALIC, spanStart, spanEnd, 0);
                priceAndVatPriceSpannable.setSpan(FOREGROUND_COLOR_SPAN_GRAY, spanStart, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                // With neither part shown, the text is the bare price and the prefix is not
                // included.
                priceAndVatPriceSpannable = new SpannableString(priceString);
            }
        }
        textViewPriceAndVatPrice.setText(priceAndVatPriceSpannable, TextView.BufferType.SPANNABLE);
    }

    /**
     * Shows "price [vat] ", or just "[vat] " when showPrice is false, with the bracketed part gray
     * italic. The view is cleared when showPrice is false and vatPrice is not above zero.
     */
    public static void setPvmPriceForView(TextView textViewPriceAndVatPrice, BigDecimal price, BigDecimal vatPrice, boolean showPrice, NumberFormat numberFormat) {
        if (numberFormat == null) {
            numberFormat = Utils.getInstance().getTwoDecimalsNumberFormat();
        }
        boolean isVatVisible = vatPrice != null && vatPrice.compareTo(BigDecimal.ZERO) > 0;
        // This return happens before price is formatted, so price is only read on the paths below.
        if (!showPrice && !Utils.isBigDecimalMoreThan0(vatPrice)) {
            textViewPriceAndVatPrice.setText("");
            return;
        }
        String priceString = numberFormat.format(price.doubleValue());
        SpannableString priceAndVatPriceSpannable;

        if (isVatVisible) {
            String vatPriceString = numberFormat.format(Utils.getPriceWithVatPercent(price, vatPrice).doubleValue());
            if (showPrice) {
                priceAndVatPriceSpannable = new SpannableString(priceString + " [" + vatPriceString + "] ");
                int spanStart = priceString.length() + 1;
                int spanEnd = spanStart + vatPriceString.length() + 2;
                priceAndVatPriceSpannable.setSpan(STYLED_SPAN_ITALIC, spanStart, spanEnd, 0);
                priceAndVatPriceSpannable.setSpan(FOREGROUND_COLOR_SPAN_GRAY, spanStart, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                priceAndVatPriceSpannable = new SpannableString("[" + vatPriceString + "] ");
                // The whole text, including the trailing space, is styled.
                priceAndVatPriceSpannable.setSpan(STYLED_SPAN_ITALIC, 0, priceAndVatPriceSpannable.length(), 0);
                priceAndVatPriceSpannable.setSpan(FOREGROUND_COLOR_SPAN_GRAY, 0, priceAndVatPriceSpannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            textViewPriceAndVatPrice.setText(priceAndVatPriceSpannable);
        } else {
            textViewPriceAndVatPrice.setText(priceString);
        }
    }

    /**
     * Uses the same layouts as setPvmPriceForView, but the bracketed value is priceWithTaxes
     * itself. It is shown only when strictly greater than price, so equal values show the plain
     * price, or clear the view when showPrice is false. price must be non-null.
     */
    public static void setPriceAndPriceWithTaxesForView(TextView textViewPriceAndTaxesPrice, BigDecimal price, BigDecimal priceWithTaxes, boolean showPrice, NumberFormat numberFormat) {
        if (numberFormat == null) {
            numberFormat = Utils.getInstance().getTwoDecimalsNumberFormat();
        }
        boolean isTaxAvailable = (priceWithTaxes != null && priceWithTaxes.compareTo(price) > 0);
        if (!showPrice && !isTaxAvailable) {
            textViewPriceAndTaxesPrice.setText("");
            return;
        }
        String priceString = numberFormat.format(price.doubleValue());
        SpannableString priceAndVatPriceSpannable;

        if (isTaxAvailable) {
            String taxesPriceString = numberFormat.format(priceWithTaxes);
            if (showPrice) {
                priceAndVatPriceSpannable = new SpannableString(priceString + " [" + taxesPriceString + "] ");
                int spanStart = priceString.length() + 1;
                int spanEnd = spanStart + taxesPriceString.length() + 2;
                priceAndVatPriceSpannable.setSpan(STYLED_SPAN_ITALIC, spanStart, spanEnd, 0);
                priceAndVatPriceSpannable.setSpan(FOREGROUND_COLOR_SPAN_GRAY, spanStart, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                priceAndVatPriceSpannable = new SpannableString("[" + taxesPriceString + "] ");
                priceAndVatPriceSpannable.setSpan(STYLED_SPAN_ITALIC, 0, priceAndVatPriceSpannable.length(), 0);
                priceAndVatPriceSpannable.setSpan(FOREGROUND_COLOR_SPAN_GRAY, 0, priceAndVatPriceSpannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            textViewPriceAndTaxesPrice.setText(priceAndVatPriceSpannable);
        } else {
            textViewPriceAndTaxesPrice.setText(priceString);
        }
    }
}
