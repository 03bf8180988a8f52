package com.cybevel.chiefnotes;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.cybevel.chiefnotesfree.R;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Фрагмент окна диалога редактирования Человека.
 *
 * Диалоговое окно с полями для редактирования основных свойств Человека и его
 * дополнительных данных (телефоны, адреса электронной почты, факсы, адреса).
 * 
 * Обеспечивает создание нового Человека, а также редактирование существующего.
 * Для этого необходимо задать ссылку на существующий объект через вызов метода
 * setHuman(). В противном случае диалог подразумевает создание нового объекта 
 * Человека.
 */
public class HumanEditDialogFragment extends DialogFragment {
	/** Текущий редактируемый Человек */
	Human human = null;
	
	// Ссылки на элементы интерфейса
	EditText etSurname; 		/** Редактор фамилии */
	EditText etName; 			/** Редактор имени */
	EditText etLastname; 		/** Редактор отчества */
	EditText etNote; 			/** Оперативная заметка по человеку */
	Spinner roleSpinner;		/** Список должностей */
	DialogListener listener;	/** Подписчик событий диалогового окна */
	LinearLayout dialogView;	/** Основной лайаут окна */
	View contentView;			/** Основной фрейм окна */
	/**
	 * Maps a metadata type to the block that edits it, with at most one block per type.
	 */
	Hashtable<Integer, MetaDataLayout> metaLayoutsTable;
	
	/** Переопределенный метод создания диалогового окна 
	 * @return Возвращает полностью сформированное диалоговое окно
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		metaLayoutsTable = new Hashtable<Integer, MetaDataLayout>();
		// The table was reset above so that Save collects only the blocks built for this dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    // Get the layout inflater
	    LayoutInflater inflater = getActivity().getLayoutInflater();
	    contentView = inflater.inflate(R.layout.edit_human_dialog, null);
	    dialogView = (LinearLayout) contentView.findViewById(R.id.llHumanEdit);
	    // получаем ссылки на поля редактирования
	    etSurname = (EditText)contentView.findViewById(R.id.surnameTextEdit);
	    etName = (EditText)contentView.findViewById(R.id.nameTextEdit);
	    etLastname = (EditText)contentView.findViewById(R.id.lastnameTextEdit);
	    etNote = (EditText)contentView.findViewById(R.id.noteTextEdit);
	    roleSpinner = (Spinner)contentView.findViewById(R.id.roleSpinner);
	    // The spinner needs its adapter before fillFields selects the customer position.
	    initRoleSpinner();	// инициализация спиннера состояния
	    
	    // Runs once all views exist. A setHuman call made before the dialog was built found them
	    // null and filled nothing.
	    fillFields();
	    builder.setView(contentView).setMessage(R.string.human_editor_message)
	           .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	            	   // An existing person is edited in place, so the listener receives the same
	            	   // object that was passed to setHuman.
	            	   if (human != null) {
		   					human.setSurname(etSurname.getText().toString());
		   					human.setName(etName.getText().toString());
		   					human.setLastname(etLastname.getText().toString());
		   					human.setNote(etNote.getText().toString());
		   					
		   					// распаковываем общие MetaData
		   					ArrayList<Human.MetaDataElement> allMetaData = new ArrayList<Human.MetaDataElement>();
		   					// applyData pushes each block's edits into its elements before they
		   					// are collected. Hashtable iteration order is not fixed, so the
		   					// combined list has no defined order by type.
		   					for (MetaDataLayout mdl : metaLayoutsTable.values()) {
		   						mdl.applyData();
		   						allMetaData.addAll(mdl.getData());
		   					}
		   					
		   					// установка заказчик/подчиненный
		   					long role = roleSpinner.getSelectedItemPosition() == 0 ? Human.DATA_ROLE_EMPLOYEE : Human.DATA_ROLE_CUSTOMER;
		   					Human.MetaDataElement metaRole = new Human.MetaDataElement(-1, Human.DATATYPE_ROLE, role, null, null);
		   					allMetaData.add(metaRole);
		   					
		   					human.setMetaData(allMetaData);
		   					human.removeUnusedMetaData();
		   					
		   					if (listener != null) listener.onDialogPositiveClick(HumanEditDialogFragment.this);
	            	   } else {
	            		   // Если human == null, то мы создаем нового
	            		   human = new Human(-1, etName.getText().toString(), etSurname.getText().toString(), etLastname.getText().toString(), etNote.getText().toString());
	            		   
	            		// распаковываем общие MetaData
	   					ArrayList<Human.MetaDataElement> allMetaData = new ArrayList<Human.MetaDataElement>();
	   					for (MetaDataLayout mdl : metaLayoutsTable.values()) {
	   						mdl.applyData();
	   						allMetaData.addAll(mdl.getData());
	   					}
	   					
	   					// установка заказчик/подчиненный
	   					long role = roleSpinner.getSelectedItemPosition() == 0 ? Human.DATA_ROLE_EMPLOYEE : Human.DATA_ROLE_CUSTOMER;
	   					allMetaData.add(new Human.MetaDataElement(-1, Human.DATATYPE_ROLE, role, null, null));
	   					
	   					human.setMetaData(allMetaData);
	   					human.removeUnusedMetaData();
	   					
		   				if (listener != null) listener.onDialogPositiveClick(HumanEditDialogFragment.this);
	            	   }	        			            	               
	               }
	           })
	           .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	               }
	           });
	    return builder.create();
	}
	

	/**
	 * Метод инициализации спиннера статусов Human.
	 * Из ресурсов считываются доступные статусы для Human и формируется список 
	 * для пользователей.
	 */
	private void initRoleSpinner() {
		// Entries come from roles_array, and fillFields relies on index 1 being the customer role.
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				getActivity(), R.array.roles_array, android.R.layout.simple_spinner_item);
		// Specify the layout to use when the list of choices appears
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); 
		roleSpinner.setAdapter(adapter);
		// The listener does nothing; the selection is read only when Save is pressed.
		roleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});		
	}
	
	
	/**
	 * Метод установки подписчика событий диалогового окна
	 * @param _listener Подписчик событий 
	 */
	public void setDialogListener(DialogListener _listener) {
		listener = _listener;
	}
	
	/**
	 * Метод установки редактируемого Человека.
	 * Обеспечивает ссылку на редактируемый объект, а также незамедлительное 
	 * заполнение полей исходными данными.
	 * @param _human Ссылка на редактируемый объект
	 */
	public void setHuman(Human _human) {
		// May be called before or after the dialog is built, because fillFields skips any view
		// that does not exist yet.
		human = _human;
		fillFields();
	}
	
	/**
	 * Автоматическое обеспечение полей диалога данными, полученными от внешнего объекта
	 */
	void fillFields() {
		// With no person set, the fields stay empty and no metadata blocks or + button are added.
		if (human == null) return;
		if (etSurname != null) etSurname.setText(human.getSurname());
		if (etName != null) etName.setText(human.getName());
		if (etLastname != null) etLastname.setText(human.getLastname());
		if (roleSpinner != null) {
			// Only the customer position is set. Otherwise the spinner keeps its current position,
			// which is 0 on a fresh dialog.
			if (human.isCustomer()) roleSpinner.setSelection(1, false);
		}
		if (etNote != null) etNote.setText(human.getNote());
		if (dialogView != null) {
			// удаляем ранее добавленные блоки дополнительных данных
			if (dialogView.getChildCount() > 10) dialogView.removeViews(10, dialogView.getChildCount()-10);
			if (metaLayoutsTable == null) metaLayoutsTable = new Hashtable<Integer, MetaDataLayout>();
			// перебираем все возможные мета-дополнения, извлекая их из Human и выводим визуальные блоки редактирования
			for (int i = 0; i < Utils.metaTypes.length; i++) {
				// A null list means the person has no entries of this type, and no block is built
				// for it.
				ArrayList<Human.MetaDataElement> elements = human.getMetaData(Utils.metaTypes[i]);
				if (elements != null) {
					// metaTypes and metaStrings are parallel arrays: index i gives a type and its
					// label resource.
					MetaDataLayout mdl = new MetaDataLayout(getActivity(), Utils.metaStrings[i], human, elements);
					// запоминаем перечень сконструированных лэйаутов
					metaLayoutsTable.put(Integer.valueOf(Utils.metaTypes[i]), mdl);
					dialogView.addView(mdl);
				}
			}
			// в конце добавляем кнопку с вызовом диалога для любого типа данных
			Button addButton = new Button(getActivity());
			addButton.setText("+");
			addButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					MetaDataTypeSelectDialogFragment metaDialog = new MetaDataTypeSelectDialogFragment();
					metaDialog.setDialogListener(new DialogListener() {
						@Override
						public void onDialogPositiveClick(DialogFragment dialog) {
							try {
								MetaDataTypeSelectDialogFragment fragm = (MetaDataTypeSelectDialogFragment)dialog;
								int type = fragm.getType();
								// -1 means no type was picked in the selector.
								if (type != -1) {
									MetaDataLayout mdl = metaLayoutsTable.get(Integer.valueOf(type));
									// A block that already exists for the type gets a new field;
									// otherwise a new block is created.
									if (mdl == null) {
										// ищем строку по типу
										int strId = 0;
										for (int i = 0; i < Utils.metaTypes.length; i++) {
											if (Utils.metaTypes[i] == type) {
												strId = Utils.metaStrings[i];
												break;
											}
										}
										// strId stays 0 when the type is not in Utils.metaTypes,
										// and then nothing is added.
										if (strId != 0) {
											MetaDataLayout mdl2 = new MetaDataLayout(getActivity(), strId, human, new ArrayList<Human.MetaDataElement>());
											mdl2.addField(type);

											// запоминаем перечень сконструированных лэйаутов
											metaLayoutsTable.put(Integer.valueOf(type), mdl2);
											// addView appends at the end, so a block created here
											// appears below the + button.
											dialogView.addView(mdl2);
										}
									} else {
										// добавляем в раскрывающийся список
										mdl.addField(type);
									}
								}
							} catch (ClassCastException e) {
								// The cast fails only if this listener is attached to a different
								// dialog type. It is rethrown with a clearer message.
								throw(new ClassCastException("DialogFragment must inherite MetaDataTypeSelectDialogFragment"));
							}
						}

						@Override
						public void onDialogNegativeClick(DialogFragment dialog) {}					
					});		        
					// Shown through the child fragment manager, so the selector is nested inside
					// this dialog.
					metaDialog.show(HumanEditDialogFragment.this.getChildFragmentManager(), "meta_select_dialog");
				}
			});
			dialogView.addView(addButton);
		}
	}


	public Human getHuman() {
		return human;
	}	
	
	
	/**
	 * Selector dialog for a metadata type. The choice is read through getType when the listener is
	 * called.
	 */
	public static class MetaDataTypeSelectDialogFragment extends DialogFragment {
		/** Текущее выбранное значение типа */
		int type = -1;
		/** Обработчик событий фрейма выбора типа дополнительных данных */
		DialogListener metaListener;
		/** Основной лайаут окна выбора */
		View metaDialog;
		/** Радио-группа типов дополнительных данных */
		RadioGroup rg;
		
		/** Переопределенный метод создания диалогового окна 
		 * @return Возвращает полностью сформированное диалоговое окно
		 */
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Use the Builder class for convenient dialog construction
			AlertDialog.Builder metaBuilder = new AlertDialog.Builder(getActivity());
		    // Get the layout inflater
		    LayoutInflater inflater = getActivity().getLayoutInflater();
		    metaDialog = inflater.inflate(R.layout.select_metadata_type_dialog, null);
		    // получаем ссылки на поля редактирования
		    rg = (RadioGroup)metaDialog.findViewById(R.id.metaDataTypes);
		    metaBuilder.setView(metaDialog).setMessage(R.string.meta_select_type_message)
		           .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		               public void onClick(DialogInterface dialog, int id) {
		        		   // Radio buttons map to types 1 to 9. With none checked, type keeps its
		        		   // previous value, which is -1 on first use.
		        		   switch (rg.getCheckedRadioButtonId()) {
		        		   case R.id.metaMobileTel: type = Human.DATATYPE_MOBILE_TEL; break;
		        		   case R.id.metaHomeTel: type = Human.DATATYPE_HOME_TEL; break;
		        		   case R.id.metaWorkTel: type = Human.DATATYPE_WORK_TEL; break;
		        		   case R.id.metaHomeEmail: type = Human.DATATYPE_HOME_EMAIL; break;
		        		   case R.id.metaWorkEmail: type = Human.DATATYPE_WORK_EMAIL; break;
		        		   case R.id.metaHomeFax: type = Human.DATATYPE_HOME_FAX; break;
		        		   case R.id.metaWorkFax: type = Human.DATATYPE_WORK_FAX; break;
		        		   case R.id.metaHomeAddress: type = Human.DATATYPE_HOME_ADDRESS; break;
		        		   case R.id.metaWorkAddress: type = Human.DATATYPE_WORK_ADDRESS; break;
		        		   }
		   					
		        		   // The listener is called only on OK. Cancel leaves type unchanged and
		        		   // notifies no one.
		        		   if (metaListener != null) metaListener.onDialogPositiveClick(MetaDataTypeSelectDialogFragment.this);
			            	               
		               }
		           })
		           .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
		               public void onClick(DialogInterface dialog, int id) {
		               }
		           });
		    return metaBuilder.create();
		}

		

		/**
		 * Метод установки подписчика событий диалогового окна
		 * @param _listener Подписчик событий 
		 */
		public void setDialogListener(DialogListener _listener) {
			metaListener = _listener;
		}

		public int getType() {
			return type;
		}			
	}
}
