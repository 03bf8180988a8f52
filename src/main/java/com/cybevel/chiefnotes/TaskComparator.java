package com.cybevel.chiefnotes;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;

/**
 * Сравнивает задачи по заданной последовательности критериев сортировки.
 */
public class TaskComparator implements Comparator<Task>{
	//======== ПОСЛЕДОВАТЕЛЬНОСТЬ КРИТЕРИЕВ СОРТИРОВКИ ========
	
	/**
	 * Массив, в котором хранится последовательность критериев сортировки:
	 * сначала по первому из них, при равенстве - по второму и т.д.
	 * В этом массиве в каждой ячейке могут стоять числовые идентификаторы
	 * сортировки, соответствующие публичным константам в этом классе
	 * (например, {@link #MODE_CREATED_ASC})
	 */
	private int[] compareSequence;
	
	/**
	 * Вспомогательное поле:<br>
	 * список сотрудников (для быстрого поиска) 
	 */
	private ArrayList<Human> employees;

	/**
	 * Вспомогательное поле:<br>
	 * список клиентов (для быстрого поиска)
	 */
	private ArrayList<Human> customers;
	
	//======== ПОСТОЯННЫЕ КОНСТАНТЫ ========
	
	/** Глубина сортировки; больше значения в поле {@link #compareSequence} быть не может */
	public static final int SORTING_DEPTH = 6;
	
	//Возможные значения для поля compareSequence:
	public static final int MODE_NONE = 0;
	/**
	 * Odd values sort ascending and the next even value sorts the same field descending;
	 * compareForLevel gets each descending order by negating the ascending result.
	 */
	public static final int MODE_CREATED_ASC = 1;
	public static final int MODE_CREATED_DESC = 2;
	public static final int MODE_EXPIRES_ASC = 3;
	public static final int MODE_EXPIRES_DESC = 4;
	public static final int MODE_DONE_ASC = 5;
	public static final int MODE_DONE_DESC = 6;
	public static final int MODE_OWNER_ASC = 7;
	public static final int MODE_OWNER_DESC = 8;
	public static final int MODE_CUSTOMER_ASC = 9;
	public static final int MODE_CUSTOMER_DESC = 10;
	public static final int MODE_DIFFICULTY_ASC = 11;
	public static final int MODE_DIFFICULTY_DESC = 12;
	
	//======== МЕТОДЫ ========

	/**
	 * Конструктор, принимающий параметры сортировки и списки
	 * сотрудников и клиентов
	 * @param modeSequence Последовательность (приоритет) сортировки
	 * @param _employees Список сотрудников (для их поиска)
	 * @param _customers Список клиентов (для их поиска)
	 */
	public TaskComparator(int[] modeSequence,
			ArrayList<Human> _employees, ArrayList<Human> _customers){
		
		// A fresh array starts as all MODE_NONE. Only slot 0 gets a default, so by default one
		// tie-break by expiry date runs and then compareDefault.
		compareSequence = new int[SORTING_DEPTH];
		
		//по умолчанию - критерий по сроку исполнения, от больших к меньшим
		compareSequence[0] = MODE_EXPIRES_DESC;
		
		//копирование переданных значений в массив
		//(не более его длины)
		if(modeSequence != null){
			// A longer array is cut to 6 entries. A shorter or empty one leaves the remaining
			// defaults in place, so an empty array keeps MODE_EXPIRES_DESC in slot 0.
			int minLen = Math.min(modeSequence.length, compareSequence.length);
			for(int i = 0; i < minLen; i++){
				compareSequence[i] = modeSequence[i];
			}
		}
		
		//установка списков сотрудников и клиентов
		if(_employees == null){
			employees = new ArrayList<Human>();
		}else{
			// The caller's list is kept by reference, so later changes to it affect owner lookups.
			employees = _employees;
		}
		if(_customers == null){
			customers = new ArrayList<Human>();
		}else{
			customers = _customers;
		}
	}

	/**
	 * Возвращает последовательность способов сортировки
	 * @return Массив длины {@link #SORTING_DEPTH}, в котором перечислены сначала
	 * 	более важные критерии, а затем - менее
	 */
	public int[] getCompareSequence(){
		// This returns the internal array itself, so a caller that writes to it changes the order
		// for later comparisons.
		return compareSequence;
	}
	
	/**
	 * Возвращает массив всех возможных критериев сортировки.
	 * @return Массив всех возможных критериев сортировки
	 * с номерами от 0 включительно до {@link #MODE_DIFFICULTY_DESC} включительно
	 */
	public static int[] getPossibleModes(){
		// Each call builds a new array, so a caller may change it without affecting this class.
		return new int[]{
				MODE_NONE,
				MODE_CREATED_ASC,
				MODE_CREATED_DESC,
				MODE_EXPIRES_ASC,
				MODE_EXPIRES_DESC,
				MODE_DONE_ASC,
				MODE_DONE_DESC,
				MODE_OWNER_ASC,
				MODE_OWNER_DESC,
				MODE_CUSTOMER_ASC,
				MODE_CUSTOMER_DESC,
				MODE_DIFFICULTY_ASC,
				MODE_DIFFICULTY_DESC
		};
	}

	/**
	 * Устанавливает новый способ сортировки; null игнорируется
	 * @param _newSequence - массив номеров критериев (обрезается и
	 * дополняется нулями в случае необходимости)
	 */
	public void setCompareSequence(int[] _newSequence){
		if(_newSequence != null){
			// Unlike the constructor, every slot past the given length is reset to MODE_NONE, so
			// an empty array makes the comparator use compareDefault alone.
			for(int i = 0; i < SORTING_DEPTH; i++){
				if(i < _newSequence.length){
					compareSequence[i] = _newSequence[i];
				}else{
					compareSequence[i] = MODE_NONE;
				}
			}
		}
	}
	
	/**
	 * Устанавливает новый список сотрудников
	 * @param _employees Новый список сотрудников
	 */
	public void setEmployees(ArrayList<Human> _employees){
		if(_employees == null){
			employees = new ArrayList<Human>();
		}else{
			employees = _employees;
		}
	}
	
	/**
	 * Устанавливает новый список клиентов
	 * @param _customers Новый список клиентов
	 */
	public void setCustomers(ArrayList<Human> _customers){
		if(_customers == null){
			customers = new ArrayList<Human>();
		}else{
			customers = _customers;
		}
	}
	
	@Override
	public int compare(Task t1, Task t2) {
		// A null task compares equal to anything, so nulls keep whatever place the sort leaves
		// them in.
		if(t1 == null || t2 == null){
			return 0;
		}
		int result = compareForLevel(t1, t2, 0);
		return result;
	}

	private int compareForLevel(Task t1, Task t2, int _level){
		
		int result = 0;
		
		switch(compareSequence[_level]){
		
	    case MODE_CREATED_ASC:
	    	result = compareCreated(t1, t2);
	    	break;
	    case MODE_CREATED_DESC:
	    	result = -compareCreated(t1, t2);
	    	break;
		case MODE_EXPIRES_ASC:
	    	result = compareExpires(t1, t2);
	    	break;
		case MODE_EXPIRES_DESC:
	    	result = -compareExpires(t1, t2);
	    	break;
		case MODE_DONE_ASC:
	    	result = compareDone(t1, t2);
	    	break;
		case MODE_DONE_DESC:
	    	result = -compareDone(t1, t2);
	    	break;
		case MODE_OWNER_ASC:
	    	result = compareOwner(t1, t2);
	    	break;
		case MODE_OWNER_DESC:
	    	result = -compareOwner(t1, t2);
	    	break;
		case MODE_CUSTOMER_ASC:
	    	result = compareCustomer(t1, t2);
	    	break;
		case MODE_CUSTOMER_DESC:
	    	result = -compareCustomer(t1, t2);
	    	break;
		case MODE_DIFFICULTY_ASC:
	    	result = compareDifficulty(t1, t2);
	    	break;
		case MODE_DIFFICULTY_DESC:
	    	result = -compareDifficulty(t1, t2);
	    	break;
	    	
	    	//значения по умолчанию
		case MODE_NONE:
	    // A zero or any unknown value ends the chain here and falls back to compareDefault, so
	    // criteria listed after the first MODE_NONE are never reached.
	    default:
	    	return compareDefault(t1, t2);
	    }
		
		//если сортировка еще не привела ни к результату, продолжаем
		if(result == 0){
			//если еще остались дополнительные значения приоритета
			if(_level < compareSequence.length - 1){
	    		// Descends to the next criterion only on a tie; the level never passes
	    		// SORTING_DEPTH - 1, so the recursion depth is at most 6.
	    		return compareForLevel(t1, t2, _level + 1);
	    	}
		}
    	return result;
	}
	
	/**
	 * Возвращает отрицательное число, если t1 должен стоять
	 * перед t2 в списке; положительное - если после,
	 * и ноль - если местами можно поменять.
     *
     * @param t1 Первый таск в сравнении
     * @param t2 Второй таск в сравнении
     * @return Число по условию
	 */
	private int compareCreated(Task t1, Task t2) {
	    return Long.compare(timeOf(t1.getDateCreated()), timeOf(t2.getDateCreated()));
	}
	
	
	/**
	 * Возвращает отрицательное число, если t1 должен стоять
	 * перед t2 в списке; положительное - если после,
	 * и ноль - если местами можно поменять.
	 *
	 * @param t1 Первый таск в сравнении
	 * @param t2 Второй таск в сравнении
	 * @return Число по условию
	 */
	private int compareExpires(Task t1, Task t2) {
		return Long.compare(timeOf(t1.getDateExpires()), timeOf(t2.getDateExpires()));
	}
	
	
	/**
	 * Возвращает отрицательное число, если t1 должен стоять
	 * перед t2 в списке; положительное - если после,
	 * и ноль - если местами можно поменять.
	 *
	 * @param t1 Первый таск в сравнении
	 * @param t2 Второй таск в сравнении
	 * @return Число по условию
	 */
	private int compareDone(Task t1, Task t2) {
		// A task with no done date counts as time 0. For example, null against 1000 gives a
		// negative result, so unfinished tasks come first in ascending order.
		return Long.compare(timeOf(t1.getDateDone()), timeOf(t2.getDateDone()));
	}
	
	/**
	 * A missing date counts as time 0, so tasks without a created, expiry or done date sort
	 * before every dated one in ascending order.
	 */
	private static long timeOf(Date d) {
		return (d != null) ? d.getTime() : 0;
	}
	
	private int compareDifficulty(Task t1, Task t2){
		return t1.getDifficulty() - t2.getDifficulty();
	}
	
	/**
	 * Возвращает отрицательное число, если t1 должен стоять
	 * перед t2 в списке; положительное - если после,
	 * и ноль - если местами можно поменять.
	 *
	 * @param t1 Первый таск в сравнении
	 * @param t2 Второй таск в сравнении
	 * @return Число по условию
	 */
	private int compareOwner(Task t1, Task t2) {
		long id1 = t1.getOwner();
		long id2 = t2.getOwner();
		Human h1 = Utils.findHumanById(employees, id1);
		Human h2 = Utils.findHumanById(employees, id2);
		// An owner missing from the list becomes an empty name, which sorts before every named
		// owner in ascending order.
		String s1 = "";
		if(h1 != null){
			s1 = h1.toString();
		}
		String s2 = "";
		if(h2 != null){
			s2 = h2.toString();
		}
		return s1.compareTo(s2);
	}
	/**
	 * Возвращает отрицательное число, если t1 должен стоять
	 * перед t2 в списке; положительное - если после,
	 * и ноль - если местами можно поменять.
	 *
	 * @param t1 Первый таск в сравнении
	 * @param t2 Второй таск в сравнении
	 * @return Число по условию
	 */
	private int compareCustomer(Task t1, Task t2) {
		long id1 = t1.getCustomerId();
		long id2 = t2.getCustomerId();
		Human h1 = Utils.findHumanById(customers, id1);
		Human h2 = Utils.findHumanById(customers, id2);
		String s1 = "";
		if(h1 != null){
			s1 = h1.toString();
		}
		String s2 = "";
		if(h2 != null){
			s2 = h2.toString();
		}
		return s1.compareTo(s2);
	}

	/**
	 * Возвращает отрицательное число, если t1 должен стоять
	 * перед t2 в списке; положительное - если после,
	 * и ноль - если местами можно поменять.
	 *
	 * @param t1 Первый таск в сравнении
	 * @param t2 Второй таск в сравнении
	 * @return Число по условию
	 */
	private int compareDefault(Task t1, Task t2) {
		final int less = -1;
		final int more = 1;
		int t1sc = this.getTaskScores(t1);
		int t2sc = this.getTaskScores(t2);
		//если количество очков не равно;
		//то знак обратный, т.к. более очков - более приоритет
		if(t1sc != t2sc){
			// Scores are between 0 and 3. For example, an expired task (3) against a finished one
			// (0) gives 0 - 3 = -3, so the expired task comes first.
			return t2sc - t1sc;
		}
		//если равно
		int result = 0;
		int dif1 = t1.getDifficulty();
		int dif2 = t2.getDifficulty();
		//если сложности не равны - более сложная задача идёт раньше
		if(dif1 != dif2){
			// The difference is reversed, so the higher difficulty comes first.
			return dif2-dif1;
		}
		//если у тасков одинаковы баллы и сложность - сравнение
		//по сроку исполнения: более поздний срок идёт раньше
		
		Date d1 = t1.getDateExpires();
		Date d2 = t2.getDateExpires();
		long diff = 0;
		// If either expiry date is null, this step leaves the tasks equal.
		if(d1 != null && d2 != null){
			diff = d1.getTime() - d2.getTime();
			if(diff < 0){
				return more;
			}else if(diff > 0){
				return less;
			}
		}
		
		return result;
	}
	
	
	/**
	 * Возвращает "очки" переданного таска, базируясь на его "приоритетности",
	 * чтобы отсортировать их в списке по статусу.
	 * 
	 * Самыми приоритетными являются просроченные таски, и
	 * это учтено в "очках".
	 * 
	 * Таскам присваиваются значения:
	 * Если он завершен, присваивается 0.
	 * Если не завершен, но просрочен, присваивается 3.
	 * При наступлении уведомления присваивается 2.
	 * При всех остальных случаях - 1.
	 *
	 * @param t Проверяемый таск
	 * @return Количество очков
	 */
	private int getTaskScores(Task t){
		//если задача завершена
		if(t.isDone()){
			// Done is checked before expiry, so a finished task that is past its date still scores
			// 0.
			return 0;
		}
		//если задача просрочена
		if(t.isExpired()){
			return 3;
		}
		//если надо дать уведомление по задаче
		if(t.alertNeeded()){
			return 2;
		}
		
		//всюду иначе
		return 1;
	}
}
