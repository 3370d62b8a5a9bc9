/*
 * Base for the JSON entities. It gives each one a deleted flag and an updatedInc counter, plus
 * static helpers that find the highest counter in a list and pick entities out of a collection by
 * their deleted flag.
 */
package net.jalraro.eorder2.entity.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.jalraro.eorder2.misc.serializer.BooleanJsonDeserializer;
import net.jalraro.eorder2.misc.serializer.BooleanJsonSerializer;

@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class Entity {
	private static final String JSON_FIELD_DELETED = "deleted";
	private static final String JSON_FIELD_UPDATED_INC = "updatedinc";

	@JsonProperty(JSON_FIELD_DELETED)
	@JsonDeserialize(using = BooleanJsonDeserializer.class)
	@JsonSerialize(using = BooleanJsonSerializer.class)
	public boolean deleted;
	/**
	 * Left out of JSON output when it holds the default 0.
	 */
	@JsonProperty(JSON_FIELD_UPDATED_INC)
	@JsonSerialize(include = JsonSerialize.Inclusion.NON_DEFAULT)
	public int updatedInc;

	/**
	 * Throws IllegalArgumentException on a null or empty list. The running maximum starts at 0, so
	 * counters 3, 7 and 5 give 7, but all-negative counters give 0.
	 */
	public static <T extends Entity> int getHigtestUpdatedInc(List<T> entities) {
		if (entities == null || entities.size() == 0) {
			throw new IllegalArgumentException("Entities can't be empty");
		}
		int highestUpdatedInc = 0;
		for (T entity : entities) {
			int newUpdatedInc = entity.updatedInc;
			if (highestUpdatedInc < newUpdatedInc) {
				highestUpdatedInc = newUpdatedInc;
			}
		}
		return highestUpdatedInc;
	}

	/**
	 * Returns a new list, in iteration order, holding only the entities whose deleted flag equals
	 * deletedValue. The input collection is not changed.
	 */
	public static final <T extends Entity> List<T> filterEntitiesByDeletedValue(Collection<T> entities,
			boolean deletedValue) {
		List<T> filteredEntities = new ArrayList<T>();
		for (T entity : entities) {
			if (entity.deleted == deletedValue) {
				filteredEntities.add(entity);
			}
		}
		return filteredEntities;
	}
}
