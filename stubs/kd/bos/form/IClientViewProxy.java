// Stand-in for the host platform (kd.bos): the service that sends commands to the browser.
package kd.bos.form;

public interface IClientViewProxy {
}
