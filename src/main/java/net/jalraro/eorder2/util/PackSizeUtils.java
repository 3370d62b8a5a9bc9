/*
 * Helpers for the pack sizes a product can be ordered in. They pick a pack size and rounded
 * quantity for a requested amount, find or set the checked and default flags in a list, and round
 * a minimum quantity up to an amount whole packs can make. The flag helpers change the PackSize
 * objects in place. The rounding helper turns decimal sizes into integers and searches with
 * Utils.unboundedKnapsack.
 */
package net.jalraro.eorder2.util;

import android.util.Pair;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.ListIterator;

import net.jalraro.eorder2.entity.data.PackSize;
import net.jalraro.eorder2.misc.MLog;

public class PackSizeUtils
{
    /**
     * Sorts sizes from largest to smallest by truncating the difference of the values scaled by
     * 1000 to an int, so sizes less than 0.001 apart compare as equal.
     */
    public static final Comparator<PackSize> COMPARATOR_BY_PACKSIZE_VALUE_DESC = new Comparator<PackSize>() {
        @Override
        public int compare(PackSize o1, PackSize o2) {
            return (int) ((o2.getPackSize().doubleValue() * 1000) - (o1.getPackSize().doubleValue() * 1000));
        }
    };

    /**
     * A pack size is picked only when the quantity is more than this many of its packs.
     */
    private static final double COEFICIENT_FOR_FINDING_SUITABLE_PACKSIZE_DOUBLE = 2.75;
    private static final BigDecimal COEFICIENT_FOR_FINDING_SUITABLE_PACKSIZE = BigDecimal.valueOf(COEFICIENT_FOR_FINDING_SUITABLE_PACKSIZE_DOUBLE);

    /**
     * Walks the list from its last element to its first and takes the first size whose
     * quantity-to-size ratio exceeds 2.75. For example, quantity 20 with [1, 6] tries 6 first:
     * 3.33 packs pass, round to 3, and the result is (18, size 6). Returns null for a null or
     * empty list, or when no size passes.
     */
    public static Pair<BigDecimal, PackSize> findSuitablePackSizeAndQuantity(BigDecimal quantity, List<PackSize> packSizes)
    {
        Pair<BigDecimal, PackSize> pair = null;
        if(packSizes != null && !packSizes.isEmpty())
        {
            ListIterator<PackSize> iterator = packSizes.listIterator(packSizes.size());
            while (iterator.hasPrevious()) {
                PackSize previous = iterator.previous();
                double purePiecesDouble = quantity.doubleValue() / previous.getPackSize().doubleValue();
                if (purePiecesDouble > COEFICIENT_FOR_FINDING_SUITABLE_PACKSIZE_DOUBLE)
                {
                    BigDecimal purePieces = BigDecimal.valueOf(purePiecesDouble);
                    // HALF_EVEN sends an exact half to the even neighbour, e.g. 4.5 packs become 4
                    // and 5.5 become 6.
                    double roundPieces = purePieces.setScale(0, RoundingMode.HALF_EVEN).doubleValue();

                    double calculatedQuantityDouble = roundPieces * previous.getPackSize().doubleValue();

                    pair = new Pair<>(BigDecimal.valueOf(calculatedQuantityDouble), previous);
                    break;
                }
            }
        }
        return pair;
    }

    /**
     * The first checked entry in list order wins.
     */
    public static PackSize findCheckedPackSize(List<PackSize> packSizes)
    {
        if(Utils.isCollectionEmpty(packSizes))
        {
            return null;
        }

        for(PackSize packSize : packSizes)
        {
            if(packSize.isChecked())
            {
                return packSize;
            }
        }

        return null;
    }

    public static PackSize findPackSizeByPackageValue(List<PackSize> packSizes, BigDecimal packageValue)
    {
        if(packSizes == null || packSizes.size() == 0 || packageValue == null)
        {
            return null;
        }

        for(PackSize packSize : packSizes)
        {
            // BigDecimal.equals also compares scale, so 1.0 does not match 1.00.
            if(packSize.getPackSize().equals(packageValue))
            {
                return packSize;
            }
        }
        return null;
    }

    /**
     * Checks every entry equal to packSizeValue (scale-sensitive) and unchecks all others; a null
     * value or empty list changes nothing.
     */
    public static void checkPackSizeByValue(List<PackSize> packSizes, BigDecimal packSizeValue)
    {
        if(Utils.isCollectionEmpty(packSizes) || packSizeValue == null)
        {
            return;
        }

        for(PackSize packSize : packSizes)
        {
            if(packSize.getPackSize().equals(packSizeValue))
            {
                packSize.setChecked(true);
            }
            else
            {
                packSize.setChecked(false);
            }
        }
    }

    public static void checkPackSizeByPackSize(List<PackSize> packSizes, PackSize checkedPackSize)
    {
        if(Utils.isCollectionEmpty(packSizes) || checkedPackSize == null)
        {
            return;
        }

        for(PackSize packSize : packSizes)
        {
            if(packSize.equals(checkedPackSize))
            {
                packSize.setChecked(true);
            }
            else
            {
                packSize.setChecked(false);
            }
        }
    }

    /**
     * Leaves exactly one default: each default after the first is cleared, and if none is set the
     * first element becomes the default.
     */
    public static void checkDefaultPackSizeValue(List<PackSize> packSizes)
    {
        if(Utils.isCollectionEmpty(packSizes))
        {
            return;
        }
        boolean isDefaultValueExists = false;

        for(PackSize packSize : packSizes)
        {
            if(packSize.isDefault())
            {
                if(isDefaultValueExists)
                {
                    packSize.setDefault(false);
                }
                isDefaultValueExists = true;
            }
        }

        if(!isDefaultValueExists)
        {
            PackSize defaultPackSize = packSizes.get(0);
            defaultPackSize.setDefault(true);
        }

    }


    /**
     * Keeps the first of equal minimum sizes, because only a strictly larger current minimum is
     * replaced; the collection must hold at least one element.
     */
    public static PackSize getMinPackSize(Collection<PackSize> packSizesCollection)
    {
        PackSize minPackSize = CollectionUtils.getItemFromCollection(packSizesCollection, 0);

        for(PackSize oneSize : packSizesCollection)
        {
            if(minPackSize.getPackSize().compareTo(oneSize.getPackSize()) > 0)
            {
                minPackSize = oneSize;
            }
        }
        return minPackSize;
    }

    /**
     * Rounds targetValue up to a total made of whole packs. A zero target returns the smallest
     * size, and a null or empty collection returns targetValue unchanged.
     */
    public static BigDecimal  findClosestBiggestValuesFromGivenPackSizes(BigDecimal targetValue, Collection<PackSize> packSizesCollection) {

        int newTarget;
        int result;
        int multiplier = 1;

        MLog.i(PackSizeUtils.class, "MinOrderQuantity in PackSizeUtils. First we check if it's not BigDecimal.Zero: " + String.valueOf(targetValue));

        if(targetValue.compareTo(BigDecimal.ZERO) == 0 && packSizesCollection != null && packSizesCollection.size() > 0) {
            return getMinPackSize(packSizesCollection).getPackSize();
        }

        if (packSizesCollection != null && packSizesCollection.size() > 0) {
            // scale decimal pack sizes to integers by the most decimal places among the fractional ones
            for (PackSize packSize : packSizesCollection) {
                // For example, sizes 1.5 and 0.25 give powers 10 and 100, so the multiplier is 100
                // and the integer sizes are 150 and 25.
                if (packSize.getPackSize().doubleValue() % 1 != 0) {
                    String value = "";
                    value = "" + packSize.getPackSize().toString();
                    multiplier = Math.max(multiplier, (int) Math.pow(10,  value.length() - value.indexOf('.') - 1));
                }
            }

            int i = 0;
            int coinArray[] = new int[packSizesCollection.size()];

            for(PackSize packSize : packSizesCollection) {
                coinArray[i++] = packSize.getPackSize().multiply(BigDecimal.valueOf(multiplier)).intValue() ;
            }

            MLog.i(PackSizeUtils.class, "PackSizeUtils target value before newTarget: " + String.valueOf(targetValue));
            MLog.i(PackSizeUtils.class, "PackSizeUtils multiplier value: " + multiplier);
            // The target uses the same multiplier, e.g. 2.3 becomes 230.
            newTarget = targetValue.multiply(BigDecimal.valueOf(multiplier)).intValue();
            MLog.i(PackSizeUtils.class, "PackSizeUtils newTarget value: " + newTarget);

            result = 0;
            // newTarget rises one unit per pass until the knapsack result reaches the scaled
            // target.
            while(result < targetValue.multiply(BigDecimal.valueOf(multiplier)).intValue()) {
                result = Utils.unboundedKnapsack(coinArray, newTarget);
                MLog.i(PackSizeUtils.class, "Result value: " + result);
                newTarget++;
            }
            // Scales back down, e.g. 250 with multiplier 100 gives 2.5, going through the text
            // from formatQuantity.
            targetValue = new BigDecimal(Utils.getInstance().formatQuantity(  (result * 1.0) / (multiplier * 1.0) ) );
        }

        return targetValue;
    }
}
