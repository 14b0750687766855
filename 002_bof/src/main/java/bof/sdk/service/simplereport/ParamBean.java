package bof.sdk.service.simplereport;

/**
 * A parameter value sent by a web-service client: the parameter's id, its value and display value.
 */
public class ParamBean {

	private String id;

	private String value;

	private String displayValue;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getDisplayValue() {
		return displayValue;
	}

	public void setDisplayValue(String displayValue) {
		this.displayValue = displayValue;
	}
}
