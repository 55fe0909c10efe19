/*
 * Plain holder: models, codes and fuzzyValues are read index by index, so entry i of each
 * describes the same match.
 */
package com.elvora.quickset.online;

/**
 * Answer of ModelSearchEx / ModelSearchWithMethod: result code, number of matches and the parallel
 * arrays of model names, their codeset ids and match scores.
 */
public class ModelSearchResponse {
	public int ModelSearchExResult;
	public int resultTotal;
	public String[] models;
	public String[] codes;
	public int[] fuzzyValues;
}
