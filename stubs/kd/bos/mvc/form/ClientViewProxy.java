// Stand-in for the host platform (kd.bos): sends commands to the browser; here it records them.
package kd.bos.mvc.form;

import java.util.Arrays;

import kd.bos.form.IClientViewProxy;
import kd.bos.host.FormView;

public class ClientViewProxy implements IClientViewProxy {
    private final FormView view;

    public ClientViewProxy(FormView view) {
        this.view = view;
    }

    public void invokeControlMethod(String controlKey, String methodName, Object... args) {
        view.log("client " + controlKey + "." + methodName + Arrays.toString(args));
    }
}
