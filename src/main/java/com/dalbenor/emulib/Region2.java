package com.dalbenor.emulib;

/**
 * Region list with None as the first, unset value.
 */
public enum Region2
{
	None,
	USA,
	Europe,
	Japan,
	Germany,
	Spain,
	Italy,
	France
}
