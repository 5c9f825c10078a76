// Stand-in for the host platform: a control of a form, found by its key.
package kd.bos.form.control;

public class Control {
}
