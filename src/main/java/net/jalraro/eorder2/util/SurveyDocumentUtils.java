/*
 * Creates a survey document in state NEW for the given id, sales point and form, copying the
 * form's division id. The creation time is the device's current clock. The form must be non-null
 * because its division id is read.
 */
package net.jalraro.eorder2.util;

import java.util.Date;

import net.jalraro.eorder2.data.survey.SurveyDocument;
import net.jalraro.eorder2.entity.data.Form;
import net.jalraro.eorder2.entity.data.Order;

public class SurveyDocumentUtils {

    public static SurveyDocument makeSurveyDocument(String documentId, String salesPointId, Form form) {
        SurveyDocument surveyDocument = new SurveyDocument();
        surveyDocument.setDocumentId(documentId);
        surveyDocument.setSalesPointId(salesPointId);
        surveyDocument.setDivisionId(form.getDivisionId());
        surveyDocument.setState(Order.State.NEW);
        surveyDocument.setForm(form);
        surveyDocument.setCreated(new Date());

        return surveyDocument;
    }
}
