/*
 * Contract for a survey field's answer, typed by T.
 */
package net.jalraro.eorder2.data.survey;

public interface FieldResult<T> {
    T getResult();
}
