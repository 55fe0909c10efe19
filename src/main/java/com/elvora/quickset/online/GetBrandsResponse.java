/*
 * Plain holder: resultTotal counts all matches, while brands holds only the requested page and can
 * be shorter.
 */
package com.elvora.quickset.online;

/**
 * Answer of GetBrands / GetBrandsLike: result code, number of matching brands and the brand names
 * of the requested page.
 */
public class GetBrandsResponse {
	public int GetBrandsResponseResult;
	public int resultTotal;
	public String[] brands;
}
