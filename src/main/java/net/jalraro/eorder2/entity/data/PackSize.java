/*
 * Models a pack size value with default and checked flags, read from the JSON keys value, default
 * and checked. Static helpers clear the checked flag across a list and pick the default, smallest
 * or matching size. The finders return the first match or null and do not reorder the list.
 */
package net.jalraro.eorder2.entity.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigDecimal;
import java.util.List;

import net.jalraro.eorder2.util.Utils;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PackSize implements Comparable<PackSize> {
	
	public static final String FIELD_JSON_PACKSIZE_NAME = "value";
	public static final String FIELD_JSON_DEFAULT_NAME = "default";
	public static final String FIELD_JSON_CHECKED_NAME = "checked";
	
	@JsonProperty(FIELD_JSON_PACKSIZE_NAME)
	private BigDecimal packSize;
	
	@JsonProperty(FIELD_JSON_DEFAULT_NAME)
	private boolean isDefault;
	
	@JsonProperty(FIELD_JSON_CHECKED_NAME)
	private boolean checked;
	
	public PackSize() {
	}
	
	public PackSize(final BigDecimal packSize, final boolean isDefault) {
		this.packSize = packSize;
		this.isDefault = isDefault;
	}

	public PackSize(BigDecimal packSize, boolean isDefault, boolean checked) {
		this.packSize = packSize;
		this.isDefault = isDefault;
		this.checked = checked;
	}
	
	public BigDecimal getPackSize() {
		return packSize;
	}

	public void setPackSize(BigDecimal packSize) {
		this.packSize = packSize;
	}

	public boolean isDefault() {
		return isDefault;
	}
	public void setDefault(boolean isDefault) {
		this.isDefault = isDefault;
	}
	
	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	@Override
	public int compareTo(final PackSize another) {
		// Scales both sizes by 1000 as doubles and truncates the difference to int. For example,
		// 0.5 against 2 gives 500 - 2000 = -1500, so 0.5 sorts first.
		return (int) (this.packSize.doubleValue() * 1000 - another.packSize.doubleValue() * 1000);
	}
	
	public static PackSize getUnitPackSize() {
		return new PackSize(BigDecimal.ONE, true, true);
	}

	public static void removeCheckersFromPackSizes(final List<PackSize> packSizes) {
		for (PackSize packSize : packSizes) {
			packSize.checked = false;
		}
	}
	
	public static PackSize findDefaultPackSize(final List<PackSize> packSizes) {
		if (Utils.isCollectionEmpty(packSizes)) return null;
		
		for (PackSize packSize : packSizes) {
			if (packSize.isDefault) {
				return packSize;
			}
		}
		
		return null;
	}
	
	public static PackSize findSmallestPackSize(final List<PackSize> packSizes) {
		if (Utils.isCollectionEmpty(packSizes)) return null;
		
		if (packSizes.size() == 1) return packSizes.get(0);
		
		// Starts from the first element and replaces it only on a strictly smaller value, so on
		// ties the earliest entry wins. For sizes 2, 0.5, 0.5 the first 0.5 is returned.
		PackSize smallestPackSize = packSizes.get(0);
		
		for (PackSize packSize : packSizes) {
			if (packSize.getPackSize().compareTo(smallestPackSize.getPackSize()) < 0) {
				smallestPackSize = packSize;
			}
		}
		
		return smallestPackSize;
	}
	
	public static PackSize findPackSizeByPackageValue(final List<PackSize> packSizes, final BigDecimal packageValue) {
		if (packSizes == null || packSizes.size() == 0 || packageValue == null) return null;
		
		for(PackSize packSize : packSizes) {
			// BigDecimal.equals compares scale as well as value, so a package value of 1.0 does
			// not match a size stored as 1.00.
			if (packSize.getPackSize().equals(packageValue)) {
				return packSize;
			}
		}
		return null;
	}
}
