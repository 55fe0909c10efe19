/*
 * LearnedDataBuilder assigns Mark to even pattern positions and Space to odd ones.
 */
package com.elvora.model;

/**
 * Kind of a burst segment: carrier on (mark) or off (space).
 */
public enum SignalType
{
	Mark,
	Space
}
