/*
 * Serializable holder for a popup ad: a command number, a picture string and a raw parameter list,
 * reached only through getters and setters.
 */
package com.garsario.apkservice;

import java.io.Serializable;
import java.util.ArrayList;

public class PopAd implements Serializable {
	/**
	 * Changing this value makes instances serialized under the current one fail to deserialize.
	 */
	private static final long serialVersionUID = 2L;

	private int adCmd;
	private String adpic;
	private ArrayList params;

	public int getAdcmd() {
		return adCmd;
	}

	public String getAdpic() {
		return adpic;
	}

	public ArrayList getParams() {
		return params;
	}

	public void setAdcmd(int adCmd) {
		this.adCmd = adCmd;
	}

	public void setAdpic(String adpic) {
		this.adpic = adpic;
	}

	public void setParams(ArrayList params) {
		this.params = params;
	}

}
