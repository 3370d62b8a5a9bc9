/*
 * Plain bean that pairs a name with an int counter and exposes them to UpdateTable through its
 * getters and setters.
 */
package net.jalraro.eorder2.entity.data;

import net.jalraro.eorder2.data.dao.tables.UpdateTable;

public class Update implements UpdateTable
{
	private String name;
	private int udatedInc;

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public int getUdatedInc()
	{
		return udatedInc;
	}

	public void setUdatedInc(int udatedInc)
	{
		this.udatedInc = udatedInc;
	}
}
