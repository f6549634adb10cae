/*
 * The declaration order gives each region its ordinal, starting with None at 0.
 */
package com.dalbenor.emulib;

/**
 * Region list with None as the first, unset value.
 */
public enum GameRegion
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
