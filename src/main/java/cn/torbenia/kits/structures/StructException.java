/*
 * Exception that SLList throws when a keyed add finds its name already present.
 */
package cn.torbenia.kits.structures;

import cn.torbenia.exceptions.TAException;

public class StructException extends TAException {

	private static final long serialVersionUID = -3487461695253790140L;

	public StructException(String msg) {
		super(msg);
	}
}
