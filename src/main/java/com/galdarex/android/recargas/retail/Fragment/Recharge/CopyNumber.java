/*
 * Holds one number to recharge, with its requested count, amount and the count already in the
 * list, plus a status message and flags. The repository overload of findErrors sets that status
 * with three checks in order, and the first that applies decides the message. A recharge in the
 * last hour or more than 10 in total is an error. A recharge in the last five days is only a
 * warning, flagged separately.
 */
package com.galdarex.android.recargas.retail.Fragment.Recharge;

import com.galdarex.android.recargas.retail.Entity.Recharge;
import com.galdarex.android.recargas.retail.Repository.RechargeRepository;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class CopyNumber {

	private boolean rechargedInLastFiveDays;
	private String number, message;
	private boolean haveErrors;
	private int mount;
	private int count;
	
	private int countInList;
	
	CopyNumber(String number, int count, int mount, int countInList) {
		setNumber(number);
		this.mount = mount;
		this.count = count;
		this.countInList = countInList;
		findErrors();
	}

	@Override
	public String toString() {
		// The shown total adds the new count to those already in the list, e.g. "X 5" for 2
		// requested and 3 listed.
		return number + " X " + (count + countInList) + "--" + message;
	}
	
	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	boolean isHaveErrors() {
		return haveErrors;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public int getMount() {
		return mount;
	}

	public void setMount(int mount) {
		this.mount = mount;
	}

	boolean isRechargedInLastFiveDays() {
		return rechargedInLastFiveDays;
	}

	/**
	 * The constructor uses this overload, so a new instance reads "OK" until the repository check
	 * runs.
	 */
	private void findErrors() {
		haveErrors = false;
		message = "OK";
	}

	void findErrors(RechargeRepository repository) throws SQLException {

		haveErrors = false;
		message = "OK";
		rechargedInLastFiveDays = false;

		// Validar una recarga en la última hora
		Recharge recharge = repository.rechargeInLastOneHour(Integer.parseInt(number));
		if (recharge != null) {
			haveErrors = true;

			Calendar now = Calendar.getInstance();
			Calendar rechargeDate = Calendar.getInstance();

			rechargeDate.setTime(recharge.getDate());

			long diffInMillies = now.getTimeInMillis() - rechargeDate.getTimeInMillis();

			// Calcular minutos restantes hasta poder recargar
			long minutes = 65 - TimeUnit.MILLISECONDS.toMinutes(diffInMillies);
			message = "ERROR: No puede recargar números con menos de una hora de solicitado. Espere " + String.valueOf(minutes) + " minutos.";
		}
		// Validar más de 10 recargas el mismo día
		else if (count + countInList > 10) {
			haveErrors = true;
			message = "ERROR: Solo 10 recargas por día.";
		}
		// Validar una recarga en los últimos 5 días
		else if (repository.rechargeInLastFiveDays(Integer.parseInt(number)) != null) {
			message = "ADVERTENCIA: El número ha sido recargado en los últimos 5 días.";
			rechargedInLastFiveDays = true;
		}
	}
}
