/*
 * Remote interface that turns an insert request into response data. createInsertData accepts
 * either an InsertReqData or an InsertFpReqData and returns one InsertRespData.
 * createMultiInsertData returns an array of responses for a single request.
 */
package beldetia.jchem.cartridge.rmi;

import beldetia.jchem.cartridge.tunnel.InsertFpReqData;
import beldetia.jchem.cartridge.tunnel.InsertReqData;
import beldetia.jchem.cartridge.tunnel.InsertRespData;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface Dml extends Remote {

  InsertRespData createInsertData(InsertReqData reqData) throws RemoteException;

  InsertRespData createInsertData(InsertFpReqData fpReqData)
      throws RemoteException;

  InsertRespData[] createMultiInsertData(InsertReqData reqData)
      throws RemoteException;

}
