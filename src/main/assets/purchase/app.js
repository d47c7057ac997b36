// Creates the order on the shop (/buy/checkout) after the app's "订单操作" confirm, then opens its
// payment page; the app keeps the order from that address (AppWebViewClient.onPageStarted).
document.getElementById('order').addEventListener('submit', function (event) {
  event.preventDefault();
  var form = event.target;
  var plan = form.plan.value;
  var channel = form.channel.value;
  var message = document.getElementById('message');
  if (!confirm('确认创建订单并使用' + channel + '付款？')) return;
  message.textContent = '正在创建订单…';
  fetch('/buy/checkout', {
    method: 'POST',
    headers: {'Content-Type': 'application/json'},
    body: JSON.stringify({plan: plan, channel: channel, product: 'streamlab'})
  }).then(function (response) {
    return response.json().then(function (order) {
      if (!response.ok) throw new Error(order.error || response.status);
      return order;
    });
  }).then(function (order) {
    location.href = '/payment/' + encodeURIComponent(order.order_id)
      + '?secret=' + encodeURIComponent(order.secret)
      + '&plan=' + encodeURIComponent(order.plan)
      + '&channel=' + encodeURIComponent(order.channel)
      + '&note=' + encodeURIComponent(order.draft_note || '');
  }).catch(function (error) {
    message.textContent = '创建订单失败：' + error.message;
  });
});
