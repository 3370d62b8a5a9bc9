/*
 * Holds an editable revaluation document in memory: header data such as state, delivery, user,
 * client and sales point, plus a list of RevaluationProductCalculator lines. Line lookup,
 * replacement and deletion match on product id, and the promotion helpers walk that same list to
 * total quantities or undiscounted sums, adding the edited line when it is not yet in the list.
 * getValidQuantityLimit and getValidSumLimit build on those totals to bound the edited line.
 * createOrder and makeOrderFromRevaluationDocument create instances, and instances sort newest
 * lastModified first.
 */
package net.jalraro.eorder2.entity.data;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.data.dao.tables.OrderTable;
import net.jalraro.eorder2.util.DateUtils;

public class RevaluationDocumentCalculator implements OrderTable, Comparable<RevaluationDocumentCalculator> {

	private String uniqueId;
	/**
	 * Null until setProducts or getProducts runs; getProducts creates it lazily, but the total and
	 * response-clearing methods read the field directly and need it non-null.
	 */
	private List<RevaluationProductCalculator> products;
	private Order.State state;
	private Date delivery;
	private Date lastModified;
	private String user;
	private Order.DeliveryType deliveryType;
	private String note;
	private BigDecimal savedTotalSum;
	private BigDecimal savedTotalSumWithVatPercent;
	private boolean invoice;
	private String clientOrderId;
	private boolean callCenter;
	private SalesPoint salesPoint;
	private Client client;
	private SmartLocation location;

	public String getDocumentId() {
		return this.uniqueId;
	}

	public void setUniqueId(String id) {
		this.uniqueId = id;
	}

	/**
	 * Any state other than SENDING or SENT counts as editable; state must be set first, since
	 * equals is called on it.
	 */
	public boolean isEditable() {
        return !this.state.equals(Order.State.SENDING) && !this.state.equals(Order.State.SENT);
	}

	public Order.State getState() {
		return this.state;
	}

	public void setState(Order.State state) {
		this.state = state;
	}
    
	public String getUser() {
		return this.user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public Date getDelivery() {
		return this.delivery;
	}

	public void setDelivery(Date delivery) {
		this.delivery = delivery;
	}

	public Date getLastModified() {
		return this.lastModified;
	}

	public void setLastModified(Date lastModified) {
		this.lastModified = lastModified;
	}
    
    	/**
    	 * Defaults to delivery to the customer, dated now; createOrder then replaces the date.
    	 */
    	public RevaluationDocumentCalculator() {
  		this.deliveryType = Order.DeliveryType.DELIVER_TO_CUSTOMER;
  		this.delivery = new Date();
    	}

    	/**
    	 * Returns the first line whose order-product id equals id, or null when nothing matches or
    	 * there is no list.
    	 */
    	public RevaluationProductCalculator getProductById(long id) {
  		if(products==null)
  			return null;
  		for(RevaluationProductCalculator product: products) {
  			if(product.getOrderProductId()==id) {
  				return product;
  			}
  		}
  		return null;
    	}
    
    	/**
    	 * Matches on product id with equals, so each line's product id must be non-null; the first
    	 * match wins.
    	 */
    	public RevaluationProductCalculator getProductById(String id) {
  		if(products==null)
  			return null;
  		for(RevaluationProductCalculator product: products) {
  			if(product.getProductId().equals(id)) {
  				return product;
  			}
  		}
  		return null;
    	}
    
    	/**
    	 * Same search as getProductById(String), but reports only whether a match exists.
    	 */
    	public boolean isProductById(String id) {
  		if(products==null)
  			return false;
  		for(RevaluationProductCalculator product: products) {
  			if(product.getProductId().equals(id)) {
  				return true;
  			}
  		}
  		return false;
    	}
    
    	public List<RevaluationProductCalculator> getProducts() {
  		if(products==null) {
  			products = new ArrayList<RevaluationProductCalculator>();
  		}
  		return products;
    	}
    
    	/**
    	 * Removes only the first line with this product id; a missing list or an unknown id
    	 * changes nothing.
    	 */
    	public void deleteProductById(String id) {
  		if(products==null)
  			return;
  		for(Iterator<RevaluationProductCalculator> i = products.iterator(); i.hasNext();) {
  			RevaluationProductCalculator product = i.next();
  			if(product.getProductId().equals(id)) {
  				i.remove();
  				return;
  			}
  		}
    	}
    
    	/**
    	 * Replace-by-id: drops the old line with the same product id, then appends, so an updated
    	 * line moves to the end of the list and a new id is simply added.
    	 */
    	public void updateProduct(RevaluationProductCalculator product) {
  		deleteProductById(product.getProductId());
  		getProducts().add(product);
    	}

    	public void setProducts(List<RevaluationProductCalculator> products) {
  		this.products = products;
    	}

	public Order.DeliveryType getDeliveryType() {
		return this.deliveryType;
	}

	public void setDeliveryType(Order.DeliveryType deliveryType) {
		this.deliveryType = deliveryType;
	}

	public String getNote() {
		return this.note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public BigDecimal getSavedTotalSum() {
		return this.savedTotalSum;
	}

	public void setSavedTotalSum(BigDecimal savedTotalSum) {
		this.savedTotalSum = savedTotalSum;
	}

	public BigDecimal getSavedTotalSumWithVatPercent() {
		return this.savedTotalSumWithVatPercent;
	}

	public void setSavedTotalSumWithVatPercent(BigDecimal savedTotalSumWithVatPercent) {
		this.savedTotalSumWithVatPercent = savedTotalSumWithVatPercent;
	}

	public boolean isInvoice() {
		return this.invoice;
	}

	public void setInvoice(boolean invoice) {
		this.invoice = invoice;
	}

	public String getClientOrderId() {
		return this.clientOrderId;
	}
    
	public void setClientOrderId(String clientOrderId) {
		this.clientOrderId = clientOrderId;
	}

	public boolean isCallCenter() {
		return this.callCenter;
	}
    
	public void setCallCenter(boolean callCenter) {
		this.callCenter = callCenter;
	}
    
	public SalesPoint getSalesPoint() {
		return salesPoint;
	}

	public void setSalesPoint(SalesPoint salesPoint) {
		this.salesPoint = salesPoint;
	}

	public Client getClient() {
		return client;
	}

	public void setClient(Client client) {
		this.client = client;
	}
	
	public SmartLocation getLocation() {
		return location;
	}

	public void setLocation(SmartLocation location) {
		this.location = location;
	}
 
	// Calculations
	
	public BigDecimal getTotalSum() {
		// Adds up each line's getTotalSum; an empty list yields zero.
		BigDecimal result = BigDecimal.ZERO;
		for(RevaluationProductCalculator product: products) {
			result = result.add(product.getTotalSum());
		}
		return result;
	}

	public BigDecimal getTotalSumWithVatPercent() {
		// Same walk as getTotalSum, using each line's VAT-inclusive total.
		BigDecimal result = BigDecimal.ZERO;
		for(RevaluationProductCalculator product: products) {
			result = result.add(product.getTotalSumWithVatPercent());
		}
		return result;
	}

	/**
	 * Adds the undiscounted sums of lines whose active promotion id equals this promotion's id;
	 * orderProduct itself is added only when no line shares its product id, whatever its
	 * promotion. Example: line A (promotion P, 100) and line B (no promotion, 50), asked for a new
	 * C at 30, gives 100 + 30 = 130.
	 */
	public BigDecimal getTotalSumWithoutDiscount(Promotion promotion, OrderProduct orderProduct) {
		BigDecimal result = BigDecimal.ZERO;
		// product we are asking for may be new, we need manually check and add it
		boolean foundOrderProduct = false;
		for(RevaluationProductCalculator product: getProducts()) {
			if(product.getProductId().equals(orderProduct.getProductId())) {
				foundOrderProduct = true;
			}
			if(product.getActivePromotionId()!=null && product.getActivePromotionId().equals(promotion.getPromotionId())) {
				result = result.add(product.getTotalSumWithoutDiscount());
			}
		}
		if(!foundOrderProduct) {	
			result = result.add(orderProduct.getTotalSumWithoutDiscount());
		}
		return result;
	}

	/**
	 * Adds quantities of lines the promotion reports as available. Example: A (available, 4) and B
	 * (not available, 2), with the edited product being B without an active promotion, gives 4 + 2
	 * = 6.
	 */
	public BigDecimal getTotalQuantity(Promotion promotion, RevaluationProductCalculator product) {
		BigDecimal result = BigDecimal.ZERO;
		// product we are asking for may be new, we need manually check and add it
		boolean foundOrderProduct = false;
		for(RevaluationProductCalculator orderProduct: getProducts()) {
			if(orderProduct.getProductId().equals(product.getProductId())) {
				foundOrderProduct = true;
			}
			if(promotion.isAvailableForProduct(orderProduct)) {
				result = result.add(orderProduct.getQuantity());
			}
		}
		// Adds the edited product's quantity when it is not in the list, and also when it has no
		// active promotion and the loop did not already count it.
		if(!foundOrderProduct || (product.getActivePromotionId()==null && !promotion.isAvailableForProduct(product))) {	
			result = result.add(product.getQuantity());
		}
		return result;
	}

	// Sum without discount for all products available for this promotion; used to check promo limits
	public BigDecimal getTotalSumWithoutDiscountForAvailable(Promotion promotion, RevaluationProductCalculator product) {
		BigDecimal result = BigDecimal.ZERO;
		// product we are asking for may be new, we need manually check and add it
		boolean foundOrderProduct = false;
		// A line is counted when promotion.isAvailableForProduct accepts it; the passed product's
		// sum is added only when its id is absent, so an edited line already in the list
		// contributes the list object's value, not the passed one.
		for(RevaluationProductCalculator orderProduct: getProducts()) {
			if(orderProduct.getProductId().equals(product.getProductId())) {
				foundOrderProduct = true;
			}
			if(promotion.isAvailableForProduct(orderProduct)) {
				result = result.add(orderProduct.getTotalSumWithoutDiscount());
			}
		}
		if(!foundOrderProduct) {	
			result = result.add(product.getTotalSumWithoutDiscount());
		}
		return result;
	}

	// Quantity for all products available for this promotion; used to check promo limits
	public BigDecimal getTotalQuantityForAvailable(Promotion promotion, RevaluationProductCalculator product) {
		BigDecimal result = BigDecimal.ZERO;
		// product we are asking for may be new, we need manually check and add it
		boolean foundOrderProduct = false;
		// Same pattern as getTotalSumWithoutDiscountForAvailable, with quantities;
		// getValidQuantityLimit uses the result.
		for(RevaluationProductCalculator orderProduct: getProducts()) {
			if(orderProduct.getProductId().equals(product.getProductId())) {
				foundOrderProduct = true;
			}
			if(promotion.isAvailableForProduct(orderProduct)) {
				result = result.add(orderProduct.getQuantity());
			}
		}
		if(!foundOrderProduct) {	
			result = result.add(product.getQuantity());
		}
		return result;
	}

	/**
	 * True when any line has this active promotion id; a null promotionId never matches, because
	 * equals on a non-null string returns false for null.
	 */
	public boolean isPromotionActivated(String promotionId) {
		for(RevaluationProductCalculator product: getProducts()) {
			if(product.getActivePromotionId()!=null && product.getActivePromotionId().equals(promotionId)) {
				return true;
			}
		}	
		return false;
	}

	/**
	 * Same check as isPromotionActivated, against the selected promotion id instead of the active
	 * one.
	 */
	public boolean isPromotionSelected(String promotionId) {
		for(RevaluationProductCalculator product: getProducts()) {
			if(product.getSelectedPromotionId()!=null && product.getSelectedPromotionId().equals(promotionId)) {
				return true;
			}
		}	
		return false;
	}

	// return promotion quantity bound for currently edited product
	public BigDecimal getValidQuantityLimit(Promotion promotion, RevaluationProductCalculator product) {
		PromoProduct promoProduct = promotion.getActivePromoProduct();
		BigDecimal quantityMinLimit = BigDecimal.ZERO;
		BigDecimal quantityLimit = BigDecimal.ZERO;
		// A quantity limit is computed only when getPromotionLimit() is 1 and a limit quantity
		// exists; otherwise it stays zero.
		if(promotion.getPromotionLimit()==1 && promotion.getLimitQuantity()!=null) {
			// Remaining allowance for the edited line: the limit minus all available quantity,
			// plus the line's own quantity added back. Example: limit 10 and an available total of
			// 7, including this line's 3, gives 10 - 7 + 3 = 6.
			quantityLimit = promotion.getLimitQuantity().subtract(getTotalQuantityForAvailable(promotion, product)).add(product.getQuantity());
		}
		if(promoProduct!=null && promoProduct.getMinQuantity()!=null) {
			quantityMinLimit = promoProduct.getMinQuantity();
		}
		// The active promo product's minimum acts as a floor: a limit at or below it, including
		// zero when no limit applies or a negative remainder, returns the minimum, which is zero
		// when none is set.
		if(quantityLimit.compareTo(quantityMinLimit)<=0) {
			return quantityMinLimit;
		}
		return quantityLimit;
	}

	// return promotion sum bound for currently edited product
	public BigDecimal getValidSumLimit(Promotion promotion, RevaluationProductCalculator product) {
		PromoProduct promoProduct = promotion.getActivePromoProduct();
		BigDecimal sumMinLimit = BigDecimal.ZERO;
		BigDecimal sumLimit = BigDecimal.ZERO;
		// Only when getPromotionLimit() is 2 and a limit sum exists. Example: limit 500 and an
		// available undiscounted sum of 420, including this line's 120, gives 500 - 420 + 120 =
		// 200.
		if(promotion.getPromotionLimit()==2 && promotion.getLimitSum()!=null) {
			sumLimit = promotion.getLimitSum().subtract(getTotalSumWithoutDiscountForAvailable(promotion, product)).add(product.getTotalSumWithoutDiscount());
		}
		if(promoProduct!=null && promoProduct.getMinSum()!=null) {
			sumMinLimit = promoProduct.getMinSum();
		}
		// Same floor rule as the quantity bound, using the promo product's minimum sum.
		if(sumLimit.compareTo(sumMinLimit)<=0) {
			return sumMinLimit;
		}
		return sumLimit;
	}

	public void removeResponseData() {
		// Clears every line's response message; the field is read directly, so the list must
		// exist.
		for(RevaluationProductCalculator product: products) {
			product.setResponseMessage(null);
		}
	}
	
	/**
	 * Clears only messages equal to message and keeps all others.
	 */
	public void removeResponseDataEqual(String message) {
		for(RevaluationProductCalculator product: products) {
			if(product.getResponseMessage()!=null && product.getResponseMessage().equals(message)) {
				product.setResponseMessage(null);
			}
		}		
	}
	
	/**
	 * Starts from the no-argument defaults, then sets sales point, client, user and
	 * DateUtils.getTomorrowDate() as the delivery date; state, id and products stay unset.
	 */
	public static RevaluationDocumentCalculator createOrder(SalesPoint salesPoint, Client client, String user) {
		RevaluationDocumentCalculator revaluationDocumentCalculator = new RevaluationDocumentCalculator();
		revaluationDocumentCalculator.setSalesPoint(salesPoint);
		revaluationDocumentCalculator.setClient(client);
		revaluationDocumentCalculator.setUser(user);
		revaluationDocumentCalculator.setDelivery(DateUtils.getTomorrowDate());
		return revaluationDocumentCalculator;
	}

	@Override
	public int compareTo(RevaluationDocumentCalculator other) {
		return other.lastModified.compareTo(lastModified);
	}
	
	/**
	 * Wraps the document's sales point and client in new SalesPoint and Client objects, takes the
	 * user name from the application's login settings and copies the document state; products are
	 * not copied.
	 */
	public static RevaluationDocumentCalculator makeOrderFromRevaluationDocument(SalesApplication eOrderApplication, RevaluationDocument revaluationDocument) {
		RevaluationDocumentCalculator result = RevaluationDocumentCalculator.createOrder(new SalesPoint(revaluationDocument.getSalesPoint()),  
				new Client(revaluationDocument.getClient()), eOrderApplication.getSettings().getLogInPrefs().getUserName());
		result.setState(revaluationDocument.getDocumentState());
		return result;
	}
}
