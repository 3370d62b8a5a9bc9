package net.jalraro.eorder2.data.survey;

public class SurveyDocument {
}
