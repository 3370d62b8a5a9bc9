/*
 * Account record exchanged as JSON through public fields, each mapped to a lowercase key held in a
 * private constant; unknown keys are ignored. The created and updated times use the ISO date-time
 * serializer pair, trialends uses the ISO date pair, and the flags deleted, subscriber and
 * withsampledata go through the custom boolean serializer pair instead of Jackson's default
 * boolean handling. Missing numeric keys leave the int fields at 0 and missing flags at false.
 */
package net.jalraro.eorder2.entity.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.Date;

import net.jalraro.eorder2.misc.serializer.BooleanJsonDeserializer;
import net.jalraro.eorder2.misc.serializer.BooleanJsonSerializer;
import net.jalraro.eorder2.misc.serializer.IsoDateJsonDeserializer;
import net.jalraro.eorder2.misc.serializer.IsoDateJsonSerializer;
import net.jalraro.eorder2.misc.serializer.IsoDateTimeJsonDeserializer;
import net.jalraro.eorder2.misc.serializer.IsoDateTimeJsonSerializer;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AccountModel {
	private static final String JSON_FIELD_ADDRESS = "address";
	private static final String JSON_FIELD_CREATED = "created";
	private static final String JSON_FIELD_DELETED = "deleted";
	private static final String JSON_FIELD_EMAIL = "email";
	private static final String JSON_FIELD_ID = "id";
	private static final String JSON_FIELD_NAME = "name";
	private static final String JSON_FIELD_PAY_FOR_USERS = "payforusers";
	private static final String JSON_FIELD_PHONE = "phone";
	private static final String JSON_FIELD_PRICING_PLAN = "pricingplan";
	private static final String JSON_FIELD_SOURCE = "source";
	private static final String JSON_FIELD_SUBSCRIBER = "subscriber";
	private static final String JSON_FIELD_TRIAL_ENDS = "trialends";
	private static final String JSON_FIELD_UPDATED = "updated";
	private static final String JSON_FIELD_USER_COUNT = "usercount";
	private static final String JSON_FIELD_WITH_SAMPLE_DATA = "withsampledata";

	@JsonProperty(JSON_FIELD_ADDRESS)
	public String address;
	@JsonProperty(JSON_FIELD_CREATED)
	@JsonSerialize(using = IsoDateTimeJsonSerializer.class)
	@JsonDeserialize(using = IsoDateTimeJsonDeserializer.class)
	public Date created;
	/**
	 * The JSON key is deleted even though the field name carries an is prefix.
	 */
	@JsonProperty(JSON_FIELD_DELETED)
	@JsonSerialize(using = BooleanJsonSerializer.class)
	@JsonDeserialize(using = BooleanJsonDeserializer.class)
	public boolean isDeleted;
	@JsonProperty(JSON_FIELD_EMAIL)
	public String email;
	/**
	 * A primitive int, so an account read without an id key has id 0 rather than null.
	 */
	@JsonProperty(JSON_FIELD_ID)
	public int id;
	@JsonProperty(JSON_FIELD_NAME)
	public String name;
	@JsonProperty(JSON_FIELD_PAY_FOR_USERS)
	public int payForUsers;
	@JsonProperty(JSON_FIELD_PHONE)
	public String phone;
	@JsonProperty(JSON_FIELD_PRICING_PLAN)
	public String pricingPlan;
	@JsonProperty(JSON_FIELD_SOURCE)
	public String source;
	@JsonProperty(JSON_FIELD_SUBSCRIBER)
	@JsonSerialize(using = BooleanJsonSerializer.class)
	@JsonDeserialize(using = BooleanJsonDeserializer.class)
	public boolean subscriber;
	/**
	 * Uses the date serializer pair, not the date-time pair that created and updated use.
	 */
	@JsonProperty(JSON_FIELD_TRIAL_ENDS)
	@JsonSerialize(using = IsoDateJsonSerializer.class)
	@JsonDeserialize(using = IsoDateJsonDeserializer.class)
	public Date trialEndsAt;
	@JsonProperty(JSON_FIELD_UPDATED)
	@JsonSerialize(using = IsoDateTimeJsonSerializer.class)
	@JsonDeserialize(using = IsoDateTimeJsonDeserializer.class)
	public Date updated;
	/**
	 * The JSON key usercount differs from the field name usersCount.
	 */
	@JsonProperty(JSON_FIELD_USER_COUNT)
	public int usersCount;
	@JsonProperty(JSON_FIELD_WITH_SAMPLE_DATA)
	@JsonSerialize(using = BooleanJsonSerializer.class)
	@JsonDeserialize(using = BooleanJsonDeserializer.class)
	public boolean withSampleData;
}
