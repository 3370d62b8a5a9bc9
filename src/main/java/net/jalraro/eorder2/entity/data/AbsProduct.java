/*
 * Abstract base for product entities that Jackson reads from and writes to JSON; unknown keys are
 * ignored and NON_EMPTY fields are left out of output when null or empty. JSON covers the
 * descriptive fields (names, codes, units, sizes, VAT, prime cost), while prices, promotions,
 * catalog ids, stock and the linked price-list product are JsonIgnore and are filled in by code.
 * The list getters create and keep an empty list on first access, so callers can add to what they
 * get back. Minimum order quantity, bottom price and pack sizes come from the linked
 * AbsPriceListProduct. Static helpers turn a product list into an id list or an id-keyed map.
 */
package net.jalraro.eorder2.entity.data;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.jalraro.eorder2.data.json.JsonProduct;
import net.jalraro.eorder2.util.ObjectConverter;
import net.jalraro.eorder2.util.Utils;

@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class AbsProduct extends Entity implements JsonProduct {
	/**
	 * Sorts OrderProduct items by ascending superPosition; for example, positions 2 and 5 give 2 -
	 * 5 = -3, so the item at 2 comes first.
	 */
	public static final Comparator<OrderProduct> SUPER_POSITION_COMPARATOR = new Comparator<OrderProduct>() {
		@Override
		public int compare(OrderProduct lhs, OrderProduct rhs) {
			return lhs.superPosition - rhs.superPosition;
		}
	};

	/**
	 * Fields with NON_EMPTY are omitted from written JSON when null or empty, so an empty name or
	 * list never appears as a key in the output.
	 */
	@JsonProperty("barcode")
	@JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
	protected String barcode;
	@JsonProperty("brand")
	@JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
	protected String brand;
	@JsonIgnore
	protected List<String> catalogIds;
	@JsonProperty("category")
	@JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
	protected List<String> categories;
	@JsonProperty("description")
	@JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
	protected String description;
	@JsonIgnore
	protected boolean hiden;
	@JsonIgnore
	protected String imageLocation;
	@JsonProperty("imageurl")
	@JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
	protected String imageUrl;
	/**
	 * Has no annotation of its own: JSON input reaches it through the int setter mapped to
	 * isweighted, and the boolean getter is excluded from JSON.
	 */
	protected boolean isWeighted;
	@JsonProperty("manufacturer")
	@JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
	protected String manufacturer;
	@JsonProperty("manufacturercode")
	@JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
	protected String manufacturerCode;
	@JsonProperty("name")
	@JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
	protected String name;
	/**
	 * Source for getMinOrderQuantity, getBottomPrice and removePackSizes; while it is null, those
	 * return zero, return null, or do nothing.
	 */
	@JsonIgnore
	protected AbsPriceListProduct priceListProduct;
	@JsonIgnore
	protected AbsPrice priceObject;
	@JsonIgnore
	protected List<Price> prices;
	@JsonProperty("primecost")
	@JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
	protected BigDecimal primeCost;
	@JsonProperty("productid")
	protected String productId;
	@JsonIgnore
	protected List<Promotion> promotions;
	@JsonProperty("packsize")
	@JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
	protected BigDecimal realPackSize;
	@JsonProperty("relativecoefficient")
	@JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
	protected BigDecimal relativeCoefficient;
	@JsonProperty("relativeunit")
	@JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
	protected String relativeUnit;
	@JsonIgnore
	protected BigDecimal stock;

	/**
	 * Not part of JSON; only used as the ordering key of SUPER_POSITION_COMPARATOR.
	 */
	@JsonIgnore
	protected int superPosition;
	@JsonProperty("suppliercode")
	@JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
	protected String supplierCode;
	@JsonProperty("unit")
	@JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
	protected String unit;
	@JsonProperty("vatpercent")
	@JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
	protected BigDecimal vatPercent;
	@JsonProperty("vendor")
	@JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
	protected String vendor;
	@JsonProperty("volume")
	@JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
	protected BigDecimal volume;
	@JsonProperty("weight")
	@JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
	protected BigDecimal weight;

	public String getRelativeUnit() {
		return relativeUnit;
	}

	public void setRelativeUnit(String relativeUnit) {
		this.relativeUnit = relativeUnit;
	}

	public BigDecimal getRelativeCoefficient() {
		return relativeCoefficient;
	}

	public void setRelativeCoefficient(BigDecimal relativeCoefficient) {
		this.relativeCoefficient = relativeCoefficient;
	}

	public String getManufacturerCode() {
		return manufacturerCode;
	}

	public void setManufacturerCode(String manufacturerCode) {
		this.manufacturerCode = manufacturerCode;
	}

	public String getManufacturer() {
		return manufacturer;
	}

	public void setManufacturer(String manufacturer) {
		this.manufacturer = manufacturer;
	}

	public String getBrand() {
		return brand;
	}

	public void setBrand(String brand) {
		this.brand = brand;
	}

	public String getVendor() {
		return vendor;
	}

	public void setVendor(String vendor) {
		this.vendor = vendor;
	}

	public String getSupplierCode() {
		return supplierCode;
	}

	public void setSupplierCode(String supplierCode) {
		this.supplierCode = supplierCode;
	}

	public String getImageLocation() {
		return imageLocation;
	}

	public void setImageLocation(String imageLocation) {
		this.imageLocation = imageLocation;
	}

	/**
	 * Never returns null: a missing list is replaced by a new empty one that is stored, so
	 * additions to the returned list stay on the product.
	 */
	public List<String> getCatalogIds() {
		if (catalogIds == null) {
			catalogIds = new ArrayList<>();
		}
		return catalogIds;
	}

	public void setCatalogIds(List<String> catalogIds) {
		this.catalogIds = catalogIds;
	}

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public String getBarcode() {
		return barcode;
	}

	public void setBarcode(String barcode) {
		this.barcode = barcode;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public BigDecimal getPrimeCost() {
		return primeCost;
	}

	public void setPrimeCost(BigDecimal primeCost) {
		this.primeCost = primeCost;
	}

	public BigDecimal getWeight() {
		return weight;
	}

	public void setWeight(BigDecimal weight) {
		this.weight = weight;
	}

	public BigDecimal getRealPackSize() {
		return realPackSize;
	}

	public void setRealPackSize(BigDecimal realPackSize) {
		this.realPackSize = realPackSize;
	}

	public BigDecimal getVolume() {
		return volume;
	}

	public void setVolume(BigDecimal volume) {
		this.volume = volume;
	}

	/**
	 * Same lazy creation as getCatalogIds, so the JSON category list is never null once this
	 * getter has been called.
	 */
	public List<String> getCategories() {
		if (categories == null) {
			categories = new ArrayList<>();
		}
		return categories;
	}

	public void setCategories(List<String> categories) {
		this.categories = categories;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getSuperPosition() {
		return superPosition;
	}

	public void setSuperPosition(int superPosition) {
		this.superPosition = superPosition;
	}

	public BigDecimal getVatPercent() {
		return vatPercent;
	}

	public void setVatPercent(BigDecimal vatPercent) {
		this.vatPercent = vatPercent;
	}

	public BigDecimal getStock() {
		return stock;
	}

	public void setStock(BigDecimal stock) {
		this.stock = stock;
	}

	public boolean isHiden() {
		return hiden;
	}

	public void setHiden(boolean hiden) {
		this.hiden = hiden;
	}

	public List<Price> getPrices() {
		if (prices == null) {
			prices = new ArrayList<>();
		}
		return prices;
	}

	/**
	 * Keeps the caller's list and sorts it in place by Price's natural order, so the caller sees
	 * the new order too; a null list is stored unsorted and becomes an empty list on the next
	 * getPrices call.
	 */
	public void setPrices(List<Price> prices) {
		this.prices = prices;
		if (prices != null) {
			Collections.sort(prices);
		}
	}

	public List<Promotion> getPromotions() {
		if (promotions == null) {
			promotions = new ArrayList<>();
		}
		return promotions;
	}

	public void setPromotions(List<Promotion> promotions) {
		this.promotions = promotions;
	}

	/**
	 * Creates the list when needed and appends without checking for duplicates.
	 */
	public void addPromotion(Promotion promotion) {
		if (promotions == null) {
			promotions = new ArrayList<>();
		}
		promotions.add(promotion);
	}

	public AbsPriceListProduct getPriceListProduct() {
		return priceListProduct;
	}

	public void setPriceListProduct(AbsPriceListProduct priceListProduct) {
		this.priceListProduct = priceListProduct;
	}

	@JsonIgnore
	public boolean isWeighted() {
		return isWeighted;
	}

	public void setWeighted(boolean isWeighted) {
		this.isWeighted = isWeighted;
	}

	/**
	 * JSON sends isweighted as a number; ObjectConverter.intToBoolean decides which numbers count
	 * as true.
	 */
	@JsonProperty("isweighted")
	public void setWeighted(int intWeighted) {
		isWeighted = ObjectConverter.intToBoolean(intWeighted);
	}

	/**
	 * Falls back to zero, not null, when there is no price-list product or it has no minimum, so
	 * callers can compare the result without a null check.
	 */
	@JsonIgnore
	public BigDecimal getMinOrderQuantity() {
		if (priceListProduct != null && priceListProduct.minOrderQuantity != null) {
			return priceListProduct.minOrderQuantity;
		} else {
			return BigDecimal.ZERO;
		}
	}

	/**
	 * Returns null when the price-list product or its bottom price is missing; with valueWithVat
	 * true, the stored bottom price and this product's vatPercent are passed to
	 * Utils.getPriceWithVatPercent.
	 */
	public BigDecimal getBottomPrice(boolean valueWithVat) {
		if (priceListProduct == null) {
			return null;
		}
		if (priceListProduct.getBottomPrice() == null) {
			return null;
		}
		if (!valueWithVat) {
			return priceListProduct.getBottomPrice();
		}
		return Utils.getPriceWithVatPercent(priceListProduct.getBottomPrice(), vatPercent);
	}

	@JsonIgnore
	public BigDecimal getFirstPriceValue() {
		// Null when the product has no prices.
		AbsPrice firstPrice = getFirstPrice();
		if (firstPrice != null) {
			return firstPrice.getPrice();
		}
		return null;
	}

	/** Returns the price with the smallest sell quantity. */
	@JsonIgnore
	public AbsPrice getFirstPrice() {
		AbsPrice firstPrice = null;
		// Reads the field directly, so a product with no prices returns null without a list being
		// created.
		if (prices != null && prices.size() != 0) {
			for (AbsPrice price : prices) {
				if (firstPrice == null) {
					firstPrice = price;
				} else if (firstPrice.getSellQuantity().compareTo(price.sellQuantity) > 0) {
					firstPrice = price;
				}
			}
		}
		return firstPrice;
	}

	/**
	 * Clears both the parsed pack sizes and their JSON form on the linked price-list product, and
	 * only when that product has pack sizes; otherwise nothing changes.
	 */
	public void removePackSizes() {
		if (priceListProduct != null) {
			if (!Utils.isCollectionEmpty(priceListProduct.getPackSizes())) {
				priceListProduct.packSizesJson = null;
				priceListProduct.packSizes = null;
			}
		}
	}

	/**
	 * Returns a new empty list for null or empty input; otherwise ids come in input order, with
	 * null ids and duplicates kept.
	 */
	public static <T extends AbsProduct> List<String> generateProductIdsList(List<T> products) {
		if (Utils.isCollectionEmpty(products)) {
			return new ArrayList<String>(0);
		}
		List<String> productIdsList = new ArrayList<>();
		for (T product : products) {
			productIdsList.add(product.getProductId());
		}
		return productIdsList;
	}

	/**
	 * Returns null rather than an empty map for null or empty input, so callers must check for it.
	 * Products with the same id overwrite each other, so for A and B both with id "1", the map
	 * holds only B.
	 */
	public static <T extends AbsProduct> Map<String, T> generateProductsMap(List<T> products) {
		if (products == null || products.size() == 0) {
			return null;
		}
		Map<String, T> productsList = new HashMap<>(products.size());
		for (T product : products) {
			productsList.put(product.productId, product);
		}
		return productsList;
	}
}
