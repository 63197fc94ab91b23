package quabedex.html.qview;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.servlet.http.Part;

import com.google.gson.Gson;

import de.jalvivan.q.capi.CapiActionHandler;
import quabedex.base.EntityMap;
import quabedex.base.ListQuestion;
import quabedex.base.LineBuffer;
import quabedex.base.OpenQuestion;
import quabedex.base.RessourceAccess;
import quabedex.base.ScreenDefinition;
import quabedex.base.SurveyInterview;
import quabedex.base.enums.MEDIA_TYPE;
import quabedex.base.misc.FileUtils;
import quabedex.html.qview.graphical.GraphicalTools;
import quabedex.html.server.SurveyRequestHandler3;

/**
 * Renders an upload field for an open question and stores the posted file through the survey's
 * resource access, keyed by base name, case id and question name.
 */
final class FileUpload extends QuestionView {

    public FileUpload(OpenQuestion q, ScreenDefinition sd) {
        super(q, (HtmlSurveyState) sd);
    }

    @Override
    protected final void updateValues(EntityMap map, SurveyInterview survey) {
        ListQuestion open = (ListQuestion) question;
        String questionName = question.getName();
        Part filePart = null;
        try {
            // The file arrives in the multipart part named after the question plus "f"; any
            // failure to read it is logged and treated like a request with no file.
            filePart = map.getSource().getRequest().getPart(question.getName() + "f");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        //abort if there is no new file
        if (filePart == null) {
            // Without a file part, the previous value comes back from the hidden "o" field, and a
            // missing field is kept as an empty file name.
            String ov = map.firstValue(question.getName() + "o");
            if (ov == null) {
                ov = "";
            }
            open.setAnswer(ov);
            return;
        }
        RessourceAccess ra = survey.surveyContext.getLabelResources();
        String ssn = survey.getSurveyName();
        String caseID = survey.getCaseId();
        String baseName = survey.surveyContext.getSurveyName();

        String filename = SurveyRequestHandler3.getUploadFileName(filePart);

        if (CapiActionHandler.isNullOrEmpty(filename)) {
            //empty string can be used to discard a previously selected file
            //accept a missing new file if there is a file that is already uploaded
            if (!open.getAnswerText().isEmpty()) {
                // The stored name is rebuilt from the same parts used on import, with the
                // extension of the stored file, so it can be checked against what the resource
                // access holds.
                String internalName = FileUtils.buildMediaFileName(MEDIA_TYPE.misc, baseName, caseID, questionName) + FileUtils.extensionOf(open.getAnswerText());
                //discard the stored file if it doesn't match the internal name
                if (!ra.isSameValue(ssn, caseID, internalName)) {
                    open.apply();
                }
            }
            return;
        }
        // get extension
        String ext = FileUtils.extensionOf(filename);

        // check extension
        boolean extensionOK = false;
        // An empty extension list allows every file type; otherwise the extension must match an
        // entry exactly, including case.
        List<String> allowedExtensions = open.getExtensions();

        //check if list is empty and allow all file types
        if (allowedExtensions.isEmpty()) {
            extensionOK = true;
        }

        //check if the extension is found in the list
        for (String s : allowedExtensions) {
            if (s.equals(ext)) {
                extensionOK = true;
            }
        }

        //accept = isValid + is stored correctly
        boolean accepted = false;
        if (extensionOK) {
            // Each question keeps one media file per case, so a new upload takes the same internal
            // name and replaces the earlier one.
            String internalName = FileUtils.buildMediaFileName(MEDIA_TYPE.misc, baseName, caseID, questionName) + ext;
            InputStream source = null;
            try {
                // If the stream can't be opened, source stays null and importMedia decides whether
                // to accept it.
                source = filePart.getInputStream();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            // importMedia also enforces the question's maximum size; the file name is recorded
            // only when it returns true.
            accepted = ra.importMedia(source, ssn, caseID, questionName, internalName, open.getMaxFileSize());
            if (accepted) {
                open.setAnswer(filename);
            }
        }
        //file (for any reason) could not be stored correctly so ...
        if (!accepted) {
            //... forget any previously selected file
            open.apply();
            // The return value is not used.
            ra.isMatch(ssn, caseID, questionName);
        }
    }

    @Override
    public final void writeHead(LineBuffer buff) {
        HtmlSurveyState render = (HtmlSurveyState) context;
        if (GraphicalTools.isGraphical(render, stateKey)) {
            GraphicalTools.writeScript(buff, question.getName(), "openq", null);
        }
    }

    @Override
    protected final void writeBody(LineBuffer buff, boolean enabled, boolean error, SurveyInterview eng) {
        super.writeTitle(buff, (HtmlSurveyState) context);
        // With a title the previous answer goes into a hidden field, with quotes escaped so the
        // attribute value stays closed.
        if (withTitle) {
            //write the contents as a hidden field
            buff.addLine("<input type=\"hidden\" name=\"" + question.getName() + "o" + "\" value=\"" + ((OpenQuestion) question).getAnswerText().replaceAll("\"", "&quot;") + "\">");
        }
    }

    @Override
    public final void writeScripts(SurveyInterview eng, LineBuffer buff) {
        ListQuestion open = (ListQuestion) question;
        String ext = "";
        List<String> list = open.getExtensions();
        // Joins the allowed extensions with commas, e.g. [pdf, jpg] gives "pdf,jpg"; an empty list
        // writes no extensions entry.
        for (int i = 0; i < list.size(); i++) {
            ext = ext.concat(list.get(i));
            if (i + 1 < list.size()) {
                ext = ext.concat(",");
            }
        }
        buff.addLine("  <script type='text/javascript'>");
        buff.addLine("    QDot.fileupload.maxSizes[\"" + question.getName() + "\"] = " + open.getMaxFileSize() + ";");
        buff.addLine("    QDot.fileupload.txtFileViolation[\"" + question.getName() + "\"] = \"" + open.getFileViolationMessage().getText(false, true).replaceAll("\"", "&quot;") + "\";");
        if (!CapiActionHandler.isNullOrEmpty(ext)) {
            buff.addLine("    QDot.fileupload.extensions[\"" + question.getName() + "\"] = \"" + ext + "\";");
        }
        buff.addLine("    QDot.fileupload.create(\"" + question.getName() + "\");");
        // Without a title no hidden field exists, so the script sets the "o" field; Gson encodes
        // the answer text as a JavaScript string literal.
        if (!withTitle) {//in this case no hidden element has been rendered, so we need to provide the original value... 
            buff.addLine("    " + wrapTry("document.test." + question.getName() + "o.value=" + new Gson().toJson(((OpenQuestion) question).getAnswerText()) + ";"));
        }
        buff.addLine("  </script>");
    }

}
