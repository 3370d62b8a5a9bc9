/*
 * Kinds of value a survey form answer can hold.
 */
package net.jalraro.eorder2.data.survey;

public enum FormAnswerType {
    TEXT,
    NUMBER,
    DATE,
    BOOLEAN,
    CATEGORY
}
