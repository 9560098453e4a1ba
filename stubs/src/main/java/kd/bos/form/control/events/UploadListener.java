// Stand-in for the platform's upload listener: hears a control's file uploads.
package kd.bos.form.control.events;

public interface UploadListener {
}
