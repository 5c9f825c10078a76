// Stand-in for the host platform: severity of a validation message.
package kd.bos.entity.validate;

public enum ErrorLevel {
	Warning, Error
}
