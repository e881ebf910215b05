/* Plain stand-in for the platform's audit service: records nothing. */
package kd.bos.audit;

public class Audit {

	public static Auditable audit(String name, String key) {
		return new Auditable() {
		};
	}
}
