/*
 * Catalog helpers for a product ordering UI. They build and look up catalog ids, derive one
 * combined set of display flags and colors from several catalogs, and apply those settings to
 * Android views as a background, inline icons, a font and letter logos. Catalogs whose name, color
 * and flags all match count as equivalent, and both the merge and the group methods rely on that.
 * The group methods' types chain: groupSimilarCatalogs, then getCatalogIdsFromCatalogGroups, then
 * mergerCatalogGroupsWithOperators. Colors that fail to parse become 0, and every view method
 * reads 0 as unset and falls back to the green_idle color resource.
 */
package net.jalraro.eorder2.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.entity.data.AbsProduct;
import net.jalraro.eorder2.entity.data.AndOrOperator;
import net.jalraro.eorder2.entity.data.Catalog;
import net.jalraro.eorder2.ui.widget.LetterView;
import net.jalraro.eorder2.ui.widget.advanced.AdvancedTextView;

public class CatalogUtils {

    /**
     * Joins the name and the salespoint id with separators, e.g. name "Milk" and salespoint "42"
     * give "Milk||42|"; a null part appears as the text "null".
     */
    public static String makeCatalogId(Catalog catalog) {
        return catalog.getCatalogName() + "||" + catalog.getSalespointId() + "|";
    }

    public static List<String> getCatalogIdsFromCatalogs(List<Catalog> catalogs) {
        // Returns null, not an empty list, when there are no catalogs, so callers must check for
        // null.
        if (Utils.isCollectionEmpty(catalogs)) {
            return null;
        }

        List<String> catalogIds = new ArrayList<>(catalogs.size());
        for (Catalog catalog : catalogs) {
            catalogIds.add(catalog.getCatalogId());
        }
        return catalogIds;
    }

    /**
     * Keeps the catalogs whose id is in catalogIds, in the order of the catalogs list rather than
     * the id list. Each contains call scans the id list, so cost grows with both sizes. Returns
     * null if either input is empty, and an empty list when nothing matches.
     */
    public static List<Catalog> findCatalogsByCatalogIds(List<Catalog> catalogs, List<String> catalogIds) {
        if (Utils.isCollectionEmpty(catalogs) || Utils.isCollectionEmpty(catalogIds)) {
            return null;
        }

        List<Catalog> res = new ArrayList<>(catalogIds.size());
        for (Catalog catalog : catalogs) {
            if (catalogIds.contains(catalog.getCatalogId())) {
                res.add(catalog);
            }
        }
        return res;
    }

    /**
     * Same filtering as findCatalogsByCatalogIds but by catalog name, so several catalogs sharing
     * one name are all kept.
     */
    public static List<Catalog> filerCatalogsByCatalogNames(List<Catalog> catalogs, List<String> catalogNames) {
        if (Utils.isCollectionEmpty(catalogs) || Utils.isCollectionEmpty(catalogNames)) {
            return null;
        }

        List<Catalog> res = new ArrayList<>();
        for (Catalog catalog : catalogs) {
            if (catalogNames.contains(catalog.getCatalogName())) {
                res.add(catalog);
            }
        }
        return res;
    }

    /**
     * Combines the name filter with id extraction in one pass; like the other lookups, it returns
     * null on empty input.
     */
    public static List<String> getCatalogIdsByCatalogNames(List<Catalog> catalogs, List<String> catalogNames) {
        if (Utils.isCollectionEmpty(catalogs) || Utils.isCollectionEmpty(catalogNames)) {
            return null;
        }

        List<String> res = new ArrayList<>();
        for (Catalog catalog : catalogs) {
            if (catalogNames.contains(catalog.getCatalogName())) {
                res.add(catalog.getCatalogId());
            }
        }
        return res;
    }

    /**
     * Maps each product id to its catalogs. A product with no catalog ids gets no entry, a product
     * whose ids match nothing maps to an empty list, and a later product with the same id replaces
     * the earlier entry.
     */
    public static <T extends AbsProduct> Map<String, List<Catalog>> makeProductCatalogsMap(List<T> products, List<Catalog> catalogs) {
        if (Utils.isCollectionEmpty(products) || Utils.isCollectionEmpty(catalogs)) {
            return null;
        }

        Map<String, List<Catalog>> res = new HashMap<>();
        for (T product : products) {
            if (Utils.isCollectionEmpty(product.getCatalogIds())) {
                continue;
            }
            List<Catalog> productCatalogs = findCatalogsByCatalogIds(catalogs, product.getCatalogIds());
            res.put(product.getProductId(), productCatalogs);
        }
        return res;
    }

    /**
     * ORs each flag across all catalogs, and takes each color from the first catalog that sets its
     * flag, e.g. promo catalogs red then blue give promoColor red. Empty input yields a freshly
     * constructed config.
     */
    public static CatalogCommonConfigs findCatalogCommonConfigurations(List<Catalog> catalogs) {
        if (Utils.isCollectionEmpty(catalogs)) {
            return new CatalogCommonConfigs();
        }

        CatalogCommonConfigs configs = new CatalogCommonConfigs();
        for (Catalog catalog : catalogs) {
            if (catalog.isBold()) {
                configs.isBold = true;
            }

            if (catalog.isPromo()) {
                if (!configs.isPromo) { // first element
                    configs.promoColor = parseHexColor(catalog.getColor());
                }
                configs.isPromo = true;
            }

            if (catalog.isBold()) {
                configs.isBold = true;
            }

            if (catalog.isRecommended()) {
                if (!configs.isRecommended) { // first element
                    configs.recommendedColor = parseHexColor(catalog.getColor());
                }
                configs.isRecommended = true;
            }

            if (catalog.isBackground()) {
                if (!configs.isBackground) { // first element
                    configs.bacgroundColor = parseHexColor(catalog.getColor());
                }
                configs.isBackground = true;
            }
        }
        return configs;
    }

    public static int parseHexColor(String hex) {
        return parseHexColor(hex, 0);
    }

    /**
     * Color.parseColor throws IllegalArgumentException for text it cannot read, so bad and empty
     * strings both yield defaultColor. A valid fully transparent color also parses to 0, which the
     * view methods treat as unset.
     */
    public static int parseHexColor(String hex, int defaultColor) {
        if (StringUtils.isEmpty(hex)) {
            return defaultColor;
        }
        try {
            return Color.parseColor(hex);
        } catch (Exception e) {
            return defaultColor;
        }
    }

    /**
     * Two catalogs are equivalent when the name, the color and all five flags match. Ids and
     * salespoint ids are not compared, so the same-looking catalog at two salespoints counts as
     * one. The test is symmetric and transitive, which lets the grouping code compare only against
     * a group's first member.
     */
    public static boolean isCatalogsCanBeMerged(Catalog catalog1, Catalog catalog2) {
        if (!Utils.isStringsEqual(catalog1.getCatalogName(), catalog2.getCatalogName())) return false;
        if (!Utils.isStringsEqual(catalog1.getColor(), catalog2.getColor())) return false;
        if (catalog1.isBackground() != catalog2.isBackground()) return false;
        if (catalog1.isBold() != catalog2.isBold()) return false;
        if (catalog1.isLogo() != catalog2.isLogo()) return false;
        if (catalog1.isPromo() != catalog2.isPromo()) return false;
        if (catalog1.isRecommended() != catalog2.isRecommended()) return false;
        return true;
    }

    /**
     * Keeps the first catalog of each equivalence class in encounter order and drops the rest,
     * e.g. [A1, B, A2] with A1 and A2 equivalent gives [A1, B]. Each new catalog is checked
     * against all kept ones, so cost is quadratic. Empty input gives a new empty list.
     */
    public static List<Catalog> mergeSimilarCatalogs(Collection<Catalog> catalogs) {
        if (CollectionUtils.isEmpty(catalogs)) {
            return new ArrayList<>(0);
        }

        List<Catalog> merged = new ArrayList<>();
        for (Catalog catalog : catalogs) {
            if (merged.isEmpty()) {
                merged.add(catalog);
                continue;
            }

            boolean merge = false;
            for (Catalog mergedCatalog : merged) {
                merge = isCatalogsCanBeMerged(catalog, mergedCatalog);
                if (merge) break;
            }
            if (!merge) {
                merged.add(catalog);
            }
        }
        return merged;
    }

    public static void setBackgroundPropertyToView(CatalogCommonConfigs configs, View view) {
        // Hides the view first so it ends up GONE whenever the background flag is off, even if it
        // was visible before.
        view.setVisibility(View.GONE);
        if (configs.isBackground) {
            view.setVisibility(View.VISIBLE);
            int color = configs.bacgroundColor;

            // 0 means the catalog had no color or one that could not be parsed, so the green_idle
            // resource color is used.
            if (color == 0) {
                color = view.getContext().getResources().getColor(R.color.green_idle);
            }
            view.setBackgroundColor(color);
        }
    }

    public static void setCatalogPropertiesToTextView(CatalogCommonConfigs configs, AdvancedTextView textView, String text) {
        Context context = textView.getContext();
        SpannableString finalText = new SpannableString(text);

        // Both icon drawables are built when either flag is set, though only the needed ones end
        // up in a span.
        if (configs.isRecommended || configs.isPromo) {
            Drawable dPrecommended, dPromo;
            ImageSpan imageIconRecommended, imageIconPromo;
            int color = configs.recommendedColor;
            if (color == 0) {
                color = context.getResources().getColor(R.color.green_idle);
            }
            dPrecommended = context.getResources().getDrawable(R.drawable.ic_recommended);
            // MULTIPLY tints the icon by the catalog color; bounds must be set because ImageSpan
            // draws the drawable at its bounds.
            dPrecommended.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
            dPrecommended.setBounds(0, 0, dPrecommended.getIntrinsicWidth(), dPrecommended.getIntrinsicHeight());
            imageIconRecommended = new ImageSpan(dPrecommended, ImageSpan.ALIGN_BASELINE);

            color = configs.promoColor;
            if (color == 0) {
                color = context.getResources().getColor(R.color.green_idle);
            }
            dPromo = context.getResources().getDrawable(R.drawable.ic_promo);
            dPromo.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
            dPromo.setBounds(0, 0, dPromo.getIntrinsicWidth(), dPromo.getIntrinsicHeight());
            imageIconPromo = new ImageSpan(dPromo, ImageSpan.ALIGN_BASELINE);

            // Each icon replaces one filler space. With both flags, the four spaces hold the
            // recommended icon at index 0 (end 4/4 = 1) and the promo icon at index 2, leaving
            // spaces at 1 and 3 to separate the icons from each other and from the text.
            if (configs.isRecommended && configs.isPromo) {
                String iconFiller = "    ";
                finalText = new SpannableString(iconFiller + text);
                finalText.setSpan(imageIconRecommended, 0, (iconFiller.length() / 4), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                finalText.setSpan(imageIconPromo, 2, 3, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            } else if (configs.isRecommended) {
                // Two spaces: the icon covers index 0 (end 2/2 = 1), and index 1 stays a gap
                // before the text.
                String iconFiller = "  ";
                finalText = new SpannableString(iconFiller + text);
                finalText.setSpan(imageIconRecommended, 0, (iconFiller.length() / 2), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            } else if (configs.isPromo) {
                String iconFiller = "  ";
                finalText = new SpannableString(iconFiller + text);
                finalText.setSpan(imageIconPromo, 0, (iconFiller.length() / 2), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }
        }

        textView.setText(finalText, TextView.BufferType.SPANNABLE);

        // The font is set on every call, so a reused view switches back to regular when the bold
        // flag is off.
        if (configs.isBold) {
            textView.setFont("Roboto-Bold.ttf");
        } else {
            textView.setFont("Roboto-Regular.ttf");
        }
    }

    public static void addCatalogLogosToView(List<Catalog> catalogs, ViewGroup container) {
        // Only empty input hides the container; a non-empty list with no logo catalogs leaves its
        // visibility as it was. Existing children are not removed here, so each call appends
        // views.
        if (CollectionUtils.isEmpty(catalogs)) {
            container.setVisibility(View.GONE);
            return;
        }

        Context context = container.getContext();
        for (Catalog catalog : catalogs) {
            if (catalog.isLogo()) {
                container.setVisibility(View.VISIBLE);
                LetterView letterView = new LetterView(context);
                // Left padding comes from a dimension resource, top and right padding are kept,
                // and bottom padding is a fixed 6 pixels.
                letterView.setPadding(context.getResources().getDimensionPixelSize(R.dimen.padding_betwen_catalog_logos), letterView.getPaddingTop(), letterView.getPaddingRight(), 6);

                // Shows the first character of the name; an empty name makes charAt(0) throw
                // StringIndexOutOfBoundsException.
                letterView.setText(catalog.getCatalogName().charAt(0) + "");
                int color = parseHexColor(catalog.getColor());
                if (color == 0) {
                    color = context.getResources().getColor(R.color.green_idle);
                }
                letterView.setColor(color);
                container.addView(letterView);
            }
        }
    }

    /**
     * Groups equivalent catalogs, keeping all members, with groups in order of first appearance.
     * Comparing only against each group's first member is enough because equivalence is plain
     * field equality. Every group has at least one member.
     */
    public static List<List<Catalog>> groupSimilarCatalogs(List<Catalog> catalogs) {
        if (Utils.isCollectionEmpty(catalogs)) {
            return new ArrayList<>(0);
        }

        List<List<Catalog>> catalogGroups = new ArrayList<>(catalogs.size());
        for (Catalog catalog : catalogs) {

            boolean merged = false;
            for (List<Catalog> catalogGroup : catalogGroups) {
                if (isCatalogsCanBeMerged(catalogGroup.get(0), catalog)) {
                    catalogGroup.add(catalog);
                    merged = true;
                    break;
                }
            }

            if (!merged) {
                List<Catalog> singleCatalogGroup = new ArrayList<>(1);
                singleCatalogGroup.add(catalog);
                catalogGroups.add(singleCatalogGroup);
            }
        }
        return catalogGroups;
    }

    /**
     * Each group is non-empty, so getCatalogIdsFromCatalogs never returns null for it here; empty
     * input gives an empty list rather than null.
     */
    public static List<List<String>> getCatalogIdsFromCatalogGroups(List<List<Catalog>> catalogGroups) {
        if (Utils.isCollectionEmpty(catalogGroups)) {
            return new ArrayList<>(0);
        }

        List<List<String>> catalogIdGroups = new ArrayList<>(catalogGroups.size());
        for (List<Catalog> catalogGroup : catalogGroups) {
            catalogIdGroups.add(getCatalogIdsFromCatalogs(catalogGroup));
        }
        return catalogIdGroups;
    }

    /**
     * The operator is looked up by the group's first id only, and a missing key pairs the group
     * with null. Both arguments must be non-null and every group non-empty, since get(0) throws on
     * an empty list.
     */
    public static List<Pair<List<String>, AndOrOperator>> mergerCatalogGroupsWithOperators(Map<String, AndOrOperator> catalogOperatorsMap, List<List<String>> catalogGroups) {
        List<Pair<List<String>, AndOrOperator>> res = new ArrayList<>(catalogGroups.size());
        for (List<String> catalogIds : catalogGroups) {
            AndOrOperator operator = catalogOperatorsMap.get(catalogIds.get(0));
            res.add(new Pair<>(catalogIds, operator));
        }
        return res;
    }
}
