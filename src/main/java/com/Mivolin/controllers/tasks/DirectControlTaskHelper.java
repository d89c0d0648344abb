/*
 * Static queries over queued direct control tasks, used to decide whether a new task may be added
 * or sent and to match replies to tasks. Each scan walks the collection in iteration order and
 * stops at the first match, so an empty collection gives false or null. Blocking is judged by task
 * class: isTaskBlockingAllAnotherTasks picks only handshakes, while isBlockingBySameTask picks
 * handshake and channel-setting tasks.
 */
package com.Mivolin.controllers.tasks;

import com.Mivolin.App;
import com.Mivolin.controllers.ControllersHelper;
import com.Mivolin.model.data.networkdevices.NetworkDevice;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

public class DirectControlTaskHelper {

    private static final String TAG = "1m_cDirectControlTaskHelper";

    //проверяет, поставлена ли в очередь на отсылку задача такого типа
    public static boolean isTaskTypeInQueue(CopyOnWriteArrayList<DirectControlTask> tasksToSend, DirectControlTask newTask) {

        // Only the command code is compared, so a task of this type for any controller counts.
        byte newTaskType = newTask.getCommandCode();

        boolean tasksTypeExistInQueue = false;

        for (DirectControlTask curTask: tasksToSend) {

            if (curTask.getCommandCode() == newTaskType){
                tasksTypeExistInQueue = true;
                break;
            }
        }

        return tasksTypeExistInQueue;
    }

    //проверяет, поставлена ли в очередь на отсылку задача такого типа этому контроллеру
    public static boolean isTaskTypeOfControllerInQueue(CopyOnWriteArrayList<DirectControlTask> tasksToSend, DirectControlTask newTask) {

        byte newTaskType = newTask.getCommandCode();
        // MACs are compared exactly as stored, without the case and separator normalising done in
        // getFirstTaskOfController. Every task here must have a controller, or getMAC() throws
        // NullPointerException.
        String newTaskControllerMAC = newTask.getController().getMAC();

        boolean tasksTypeOfControllerExistInQueue = false;
        for (DirectControlTask curTask: tasksToSend) {

            if ((curTask.getCommandCode() == newTaskType) &&
                    curTask.getController().getMAC().equals(newTaskControllerMAC)){
                tasksTypeOfControllerExistInQueue = true;
                break;
            }
        }
        return tasksTypeOfControllerExistInQueue;
    }

    //блокируется ли отправка задачи такой же задачей
    public static boolean isBlockingBySameTask(DirectControlTask taskToCheck){

        return taskToCheck instanceof  HandshakeDirectControlTask || taskToCheck instanceof SetChannelsDirectControlTask;
    }

    //возвращает первую найденную в коллекции задачу из принадлежащих контроллеру
    public static DirectControlTask getFirstTaskOfController(Collection<DirectControlTask> tasksCollection, NetworkDevice controller){

        DirectControlTask result = null;

        // Upper-casing and dropping colons makes "aa:bb:cc:dd:ee:ff" and "AABBCCDDEEFF" both
        // compare as "AABBCCDDEEFF".
        String macToCompare = controller.getMAC().toUpperCase().replace(":", "");

        for (DirectControlTask curTask: tasksCollection) {

            String curTaskControllerMAC = curTask.getController().getMAC().toUpperCase().replace(":", "");//для справедливого сравнения

            if (curTaskControllerMAC.equals(macToCompare)){
                result = curTask;
                break;
            }
        }

        return result;
    }

    //проверка того, что времени прошло достаточно для снова передачи задачи
    public static boolean isTimeForNextAttemptSending(DirectControlTask taskToCheck){
        // The comparison is strictly greater: a task last sent at 10000 ms is due at 14001 but not
        // at 14000. A never-sent task has lastSentTime 0, so it is due at once.
        return (System.currentTimeMillis() > (taskToCheck.getLastSentTime() + DirectControlTask.TASK_RESEND_TIMEOUT));
    }

    //есть ли во входном списке задач хотя бы одна блокирующего типа по контроллеру
    public static boolean isBlockingTaskInQueue(Collection<DirectControlTask> tasksCollection, NetworkDevice controller) {

        String controllerCurrTaskMAC = controller.getMAC();
        boolean result = false;
        for (DirectControlTask curTask :  tasksCollection){

            String currTaskControllerMAC = curTask.getController().getMAC();

            // Only a handshake of the same controller, matched by exact MAC string, makes the
            // result true.
            if (currTaskControllerMAC.equals(controllerCurrTaskMAC) && isTaskBlockingAllAnotherTasks(curTask)){
                result = true;
                break;
            }
        }

        return result;
    }

    //задача будет блокирующей?
    public static  boolean isTaskBlockingAllAnotherTasks(DirectControlTask curTask){

        return  (curTask instanceof HandshakeDirectControlTask);
    }

    /**
     * Returns the first task whose packet id equals requestPacketId, or null. Every id checked is
     * logged, so a long queue produces one debug line per task.
     */
    public static DirectControlTask getTaskByPacketId(Collection<DirectControlTask> tasksCollection, int requestPacketId){

        App.printDebugLogToConsole(TAG, "getTaskByPacketId() requestPacketId = " + requestPacketId);
        DirectControlTask result = null;

        for ( DirectControlTask curTask: tasksCollection){

            App.printDebugLogToConsole(TAG, "getTaskByPacketId() curTask.getPacketId() = " + curTask.getPacketId());

            if (curTask.getPacketId() == requestPacketId){
                result = curTask;
                break;
            }
        }

        return result;
    }

    public static boolean isTaskSameTypeOfController(Collection<DirectControlTask> tasksToSend, String macAddress, byte commandCode) {

        // Both sides pass through ControllersHelper.getFormattedMac, so the match depends on that
        // formatting, unlike the exact comparison in isTaskTypeOfControllerInQueue.
        String searchedFormattedMac = ControllersHelper.getFormattedMac(macAddress);

        boolean result = false;

        for (DirectControlTask curTask : tasksToSend){
            if ((curTask.getCommandCode() == commandCode) &&
                    ControllersHelper.getFormattedMac(curTask.getController().getMAC()).equals(searchedFormattedMac)){
                result = true;
                break;
            }
        }

        return result;
    }
}
