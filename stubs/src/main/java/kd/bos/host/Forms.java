// Stand-in for the platform's client: opens forms and lists under a main page, as a user would.
package kd.bos.host;

import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;

public final class Forms {

    private Forms() {
    }

    /** Opens a form by its show parameter under a fresh main page. */
    public static FormView open(FormShowParameter param) {
        FormShowParameter main = new FormShowParameter();
        main.setFormId("bos_mainpage");
        return FormView.open(param, new FormView(main, null));
    }

    /** Opens a dynamic form or bill (new data) by form id. */
    public static FormView open(String formId) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId(formId);
        return open(param);
    }

    /** Opens the list of a bill. */
    public static FormView openList(String billFormId) {
        ListShowParameter param = new ListShowParameter();
        param.setFormId("bos_list");
        param.setBillFormId(billFormId);
        return open(param);
    }
}
