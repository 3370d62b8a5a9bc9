package net.jalraro.eorder2.entity.data;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRawValue;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

import net.jalraro.eorder2.util.VisitsManager;

/**
 * The shared part of a sales point (a customer's shop): its ids, address and contact data,
 * location, price lists, types, tag ids and visit plan. Only the members annotated with
 * JsonProperty are read from and written to JSON; client, price list objects and the parsed
 * visits are filled locally.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class AbsSalesPoint extends Entity {

    private static final String JSON_FIELD_SALES_POINT_ID = "salespointid";
    private static final String JSON_FIELD_CLIENT_ID = "clientid";
    private static final String JSON_FIELD_ADDRESS = "address";
    private static final String JSON_FIELD_CITY = "city";
    private static final String JSON_FIELD_REGION = "region";
    private static final String JSON_FIELD_CONTACT_PERSON = "contactperson";
    private static final String JSON_FIELD_PHONE = "phone";
    private static final String JSON_FIELD_EMAIL = "email";
    private static final String JSON_FIELD_SHOP_CHAIN = "shopchain";
    private static final String JSON_FIELD_SHOP_LEVEL = "shoplevel";
    private static final String JSON_FIELD_LOCATION = "location";
    private static final String JSON_FIELD_PRICE_LISTS = "pricelists";
    private static final String JSON_FIELD_SALES_POINT_TYPES = "salespointtypes";
    private static final String JSON_FIELD_TAGS = "tags";
    private static final String JSON_FIELD_VISITS = "visits";

    @JsonProperty(JSON_FIELD_SALES_POINT_ID)
    protected String salesPointId;

    @JsonProperty(JSON_FIELD_CLIENT_ID)
    protected String clientId;

    @JsonProperty(JSON_FIELD_ADDRESS)
    protected String address;

    @JsonProperty(JSON_FIELD_CITY)
    protected String city;

    @JsonProperty(JSON_FIELD_REGION)
    protected String region;

    @JsonProperty(JSON_FIELD_CONTACT_PERSON)
    protected String contactPerson;

    @JsonProperty(JSON_FIELD_PHONE)
    protected String phone;

    @JsonProperty(JSON_FIELD_EMAIL)
    protected String email;

    @JsonProperty(JSON_FIELD_SHOP_CHAIN)
    protected String shopChain;

    @JsonProperty(JSON_FIELD_SHOP_LEVEL)
    protected String shopLevel;

    @JsonProperty(JSON_FIELD_LOCATION)
    protected SmartLocation location;

    /**
     * Ids of the price lists the sales point buys from.
     */
    @JsonProperty(JSON_FIELD_PRICE_LISTS)
    protected List<String> priceLists;

    @JsonProperty(JSON_FIELD_SALES_POINT_TYPES)
    protected List<SalesPointType> salesPointTypes;

    @JsonProperty(JSON_FIELD_TAGS)
    protected List<String> salesPointTagIds;

    /**
     * The visit plan as the JSON array text the server sent; stored as is in the visits column.
     */
    protected String visitsJson;

    /**
     * The visit plan parsed from visitsJson, or set locally.
     */
    protected List<Visits> visits;

    /**
     * The sales point's client; not part of the JSON, the DAOs fill it.
     */
    protected Client client;

    /**
     * The PriceList objects of priceLists; not part of the JSON, the screens fill it.
     */
    protected List<PriceList> pricelistsObjects;

    public String getSalesPointId() {
        return salesPointId;
    }

    public void setSalesPointId(String salesPointId) {
        this.salesPointId = salesPointId;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getContactPerson() {
        return contactPerson;
    }

    public void setContactPerson(String contactPerson) {
        this.contactPerson = contactPerson;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getShopChain() {
        return shopChain;
    }

    public void setShopChain(String shopChain) {
        this.shopChain = shopChain;
    }

    public String getShopLevel() {
        return shopLevel;
    }

    public void setShopLevel(String shopLevel) {
        this.shopLevel = shopLevel;
    }

    public SmartLocation getLocation() {
        return location;
    }

    public void setLocation(SmartLocation location) {
        this.location = location;
    }

    public List<String> getPriceLists() {
        return priceLists;
    }

    public void setPriceLists(List<String> priceLists) {
        this.priceLists = priceLists;
    }

    public List<SalesPointType> getSalesPointTypes() {
        return salesPointTypes;
    }

    public List<String> getSalesPointTagIds() {
        return salesPointTagIds;
    }

    /**
     * Written to JSON as the raw array text; null when there is no visit plan.
     */
    @JsonProperty(JSON_FIELD_VISITS)
    @JsonRawValue
    public String getVisitsJson() {
        return visitsJson;
    }

    /**
     * Keeps the JSON text of the visit plan and parses it into visits.
     */
    @JsonProperty(JSON_FIELD_VISITS)
    public void setVisitsNode(JsonNode visitsNode) {
        if (visitsNode == null || visitsNode.isNull()) {
            visitsJson = null;
            visits = null;
        } else {
            visitsJson = visitsNode.toString();
            visits = VisitsManager.getInstance().makeVizitsFromJsonObject(visitsJson);
        }
    }

    public List<Visits> getVisits() {
        return visits;
    }

    public void setVisits(List<Visits> visits) {
        this.visits = visits;
    }

    public Client getClient() {
        return client;
    }

    public void setClient(Client client) {
        this.client = client;
    }

    public List<PriceList> getPricelistsObjects() {
        return pricelistsObjects;
    }

    public void setPricelistsObjects(List<PriceList> pricelistsObjects) {
        this.pricelistsObjects = pricelistsObjects;
    }
}
