/*
 * Keeps the state of the last payment transaction in Config, with its coupon, date and time, and
 * on start-up brings a leftover transaction to a settled state. setStatusTrn writes the state and
 * data and saves the file. getStatusLastTrn reads the state back into the stateLastTrn cache.
 * trataTrnPendente acts on that state: PROCESSING becomes NOT_CONFIRMED, CONFIRMED and
 * NOT_CONFIRMED become EMPTY, and TBC is finalized through CliSiTefI on a worker thread. On
 * success that worker records CONFIRMED and starts a new transaction on the UI thread. retCode and
 * trnPending are shared between the caller and that worker.
 */
package br.com.jaldazo.msitef;

import android.content.Context;

import br.com.jaldazo.msitef.model.Config;
import br.com.jaldazo.msitef.model.FluxoClisitef;
import br.com.jaldazo.msitef.model.TransactionState;
import br.com.jaldazo.sitef.android.CliSiTefI;

public class TrataPendencia {
    private boolean              trnPending;     //indica se o trata pendencia encontra uma transacao pendente
    private int                  retCode;        //armazena o retorno da SiTef
    private Config               cfg;            //contem as configuracoes salvas da clisitef
    CliSiTefI                    cliSiTefI;      //objeto usado para finalizar a transacao pendente
    private Context              contextApp;
    private ActivityClisitef     activity;
    private FluxoClisitef        fluxoClisitef;
    /**
     * Cached copy of the saved state, refreshed by getStatusLastTrn and by every setStatusTrn
     * call, so read it through those rather than rely on the value set in the constructor.
     */
    private TransactionState stateLastTrn;

    public TrataPendencia(Context contextApp, ActivityClisitef activity) {
        this.contextApp = contextApp;
        this.cfg = new Config(this.contextApp);
        stateLastTrn = TransactionState.fromString(cfg.getStateTrn());
        MyLog.d("Tratapendencia", "Estado ultima transação:" + stateLastTrn);
        this.fluxoClisitef = FluxoClisitef.getInstance(activity);
        this.activity = activity;
    }

    /**
     * Writes the state. For TRN_EMPTY it blanks coupon, date and time whatever the arguments; any
     * other state stores the arguments as given. It saves to file before updating the cache and
     * always returns true.
     */
    public boolean setStatusTrn(TransactionState state, String numeroCupom, String data, String hora) {
        this.cfg.setStateTrn(state.getStringValue());
        if (state == TransactionState.TRN_EMPTY) {
            this.cfg.setDataTrn("");
            this.cfg.setHoraTrn("");
            this.cfg.setNumeroCupomFiscal("");
        } else {
            this.cfg.setDataTrn(data);
            this.cfg.setHoraTrn(hora);
            this.cfg.setNumeroCupomFiscal(numeroCupom);
        }
        this.cfg.saveToFile();
        this.stateLastTrn = state;
        return true;
    }

    /**
     * Changes only the state and writes back the coupon, date and time already saved (unset ones
     * stay unset).
     */
    public boolean setStatusTrn(TransactionState state) {
        // An empty saved date or time is passed on as null, while the coupon is passed exactly as
        // read.
        String data = this.cfg.getDataTrn().isEmpty() ? null : this.cfg.getDataTrn();
        String hora = this.cfg.getHoraTrn().isEmpty() ? null : this.cfg.getHoraTrn();
        return setStatusTrn(state, this.cfg.getNumeroCupomFiscal(), data, hora);
    }

    /**
     * Reads the state from cfg on every call and overwrites the cache, so existPendingTrn and
     * trataTrnPendente act on the stored value, not on the one seen at construction.
     */
    public TransactionState getStatusLastTrn() {
        this.stateLastTrn = TransactionState.fromString(this.cfg.getStateTrn());
        return stateLastTrn;
    }

    public boolean existPendingTrn() {
        this.getStatusLastTrn();
        // Only TRN_TBC counts as pending here; PROCESSING is handled separately by
        // trataTrnPendente.
        return this.stateLastTrn == TransactionState.TRN_TBC;
    }

    public boolean trataTrnPendente() {
        MyLog.d("TrataPendencia", "trataTrnPendente");

        // Reset before the switch. In the TBC case the worker thread assigns it later, so the
        // value returned at the end does not wait for the finalization outcome.
        trnPending = false;
        cliSiTefI = CliSiTefI.getInstance();
        this.getStatusLastTrn();
        switch (stateLastTrn) {
            case TRN_EMPTY:
                break;
            case TRN_PROCESSING:
                // A transaction left in PROCESSING is recorded as NOT_CONFIRMED; the next call to
                // this method then clears it to EMPTY.
                this.setStatusTrn(TransactionState.TRN_NOT_CONFIRMED);
                break;
            case TRN_TBC:
                activity.setScreenMessage("Resolvendo Transação Pendente...");
                // SiTef is configured first. A non-zero result skips the finalize call inside the
                // thread and goes straight to the failure path with that code.
                this.retCode = fluxoClisitef.configuraSiTef(contextApp);
                MyLog.d("TrataPendencia", "Numero cupom transação pendente: " + this.cfg.getNumeroCupomFiscal());
                MyLog.d("TrataPendencia", "Data transação pendente: " + this.cfg.getDataTrn());
                MyLog.d("TrataPendencia", "Hora transação pendente: " + this.cfg.getHoraTrn());
                // The finalize and continue calls block, so they run off the UI thread, and screen
                // and state updates are posted back with runOnUiThread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (retCode == 0) {
                            retCode = cliSiTefI.finalizaTransacaoSiTefInterativoEx(0, cfg.getPendenteNumeroCupomFiscal(), cfg.getPendenteDataTrn(), cfg.getPendenteHoraTrn(), null);
                            // continuaFuncaoSiTefInterativo is called again while it returns
                            // 10000; any other value ends the loop and becomes retCode.
                            do {
                                retCode = cliSiTefI.continuaFuncaoSiTefInterativo();
                            } while (retCode == 10000);
                        }
                        trnPending = (retCode == 0) ? false : true;
                        MyLog.d("TrataPendencia", "(Thread) Retorno: " + retCode);
                        if (trnPending == false) //se a transacao foi resolvida
                        {
                            MyLog.d("TrataPendencia", "(Thread) Transação confirmada, iniciando nova transação:");
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    activity.setScreenMessage("Transação Resolvida");
                                    setStatusTrn(TransactionState.TRN_CONFIRMED);
                                    activity.startTransaction();
                                }
                            });
                        } else {
                            // On -12 the interaction is first continued until it leaves 10000. If
                            // that ends at 0, finalization is called again with the same pending
                            // coupon, date and time and continued once more. Only a final 0 posts
                            // CONFIRMED and starts a new transaction; any other outcome leaves the
                            // saved state at TBC.
                            if (retCode == -12) {
                                MyLog.d("TrataPendencia", "(Thread) Transação confirmada, iniciando nova transação:");
                                do {
                                    retCode = cliSiTefI.continuaFuncaoSiTefInterativo();
                                } while (retCode == 10000);
                                MyLog.d("TrataPendencia", "Retorno3:" + retCode);
                                if (retCode == 0) {
                                    retCode = cliSiTefI.finalizaTransacaoSiTefInterativoEx(0, cfg.getPendenteNumeroCupomFiscal(), cfg.getPendenteDataTrn(), cfg.getPendenteHoraTrn(), null);
                                    MyLog.d("TrataPendencia", "Retorno2:" + retCode);
                                    do {
                                        retCode = cliSiTefI.continuaFuncaoSiTefInterativo();
                                    } while (retCode == 10000);
                                }
                                MyLog.d("TrataPendencia", "(Thread) Transação confirmada, iniciando nova transação:");
                                if (retCode == 0) {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            activity.setScreenMessage("Transação Resolvida");
                                            setStatusTrn(TransactionState.TRN_CONFIRMED);
                                            activity.startTransaction();
                                        }
                                    });
                                }
                            }
                        }
                    }
                }).start();
                break;
            // Both settled states are cleared to EMPTY, which also blanks the saved coupon, date
            // and time.
            case TRN_CONFIRMED:
            case TRN_NOT_CONFIRMED:
                this.setStatusTrn(TransactionState.TRN_EMPTY);
                break;
        }
        return trnPending;
    }

    /**
     * Configures SiTef on the calling thread, then a worker thread checks the result. On 0 it
     * posts to the UI thread the CONFIRMED state and closes the activity. On non-zero nothing
     * further happens and the saved state is left unchanged.
     */
    public void finalizaIdentificada() {
        cliSiTefI = CliSiTefI.getInstance();
        activity.setScreenMessage("Resolvendo Transação Pendente...");
        this.retCode = fluxoClisitef.configuraSiTef(contextApp);
        MyLog.d("TrataPendencia", "Numero cupom transação pendente: " + this.cfg.getNumeroCupomFiscal());
        MyLog.d("TrataPendencia", "Data transação pendente: " + this.cfg.getDataTrn());
        MyLog.d("TrataPendencia", "Hora transação pendente: " + this.cfg.getHoraTrn());
        MyLog.d("TrataPendencia", "ret code: " + retCode);
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (retCode == 0) {
                    MyLog.d("TrataPendencia", "ret code: " + retCode);
                    if (retCode == 0) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                activity.setScreenMessage("Transação Resolvida");
                                setStatusTrn(TransactionState.TRN_CONFIRMED);
                                activity.finish();
                            }
                        });
                    }
                }
            }
        }).start();
    }
}
